/*
 * Horizontal scroll view whose content is rebuilt by setFeatureItems. That method replaces any
 * child with a new horizontal LinearLayout and stores the item list. It then installs a
 * FeatureTouchListener and a GestureDetector driven by a FlingGestureListener, both built with
 * this view.
 */
package com.torvino.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FrameListView extends HorizontalScrollView {

	ArrayList featureItems = null;
	int currentIndex = 0;
	GestureDetector gestureDetector;

	public FrameListView(Context context) {
		super(context);
	}

	public FrameListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFeatureItems(ArrayList featureItems) {
		// Create a LinearLayout
		LinearLayout featureLayout = new LinearLayout(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		featureLayout.setLayoutParams(layoutParams);
		featureLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Add the LinearLayout to layout, in place of an earlier one: a scroll view holds one child
		removeAllViews();
		addView(featureLayout);

		this.featureItems = featureItems;
		// A null list throws NullPointerException here, after the old layout has already been
		// replaced.
		for (int i = 0; i < featureItems.size(); ++i) {
		}

		setOnTouchListener(new FeatureTouchListener(this));
		// Each call installs a new touch listener and detector, replacing those set by any earlier
		// call.
		gestureDetector = new GestureDetector(new FlingGestureListener(this));
	}

}
