/*
 * ImageView that carries an int position, starting at 0, which callers set and read through its
 * accessors.
 */
package com.torvino.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FrameView extends ImageView {

	int position = 0;

	public FrameView(Context context) {
		super(context);
	}

	public FrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int newPos) {
		position = newPos;
	}

}
