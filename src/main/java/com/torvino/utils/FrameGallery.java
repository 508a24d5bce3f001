/*
 * Gallery that records a fling in busy. onFling sets the flag before handling the fling as usual,
 * and setBusy lets callers set or clear it.
 */
package com.torvino.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class FrameGallery extends Gallery {

	boolean busy = false;

	public FrameGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBusy(boolean value) {
		busy = value;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		busy = true;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
