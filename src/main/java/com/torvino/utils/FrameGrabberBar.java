/*
 * Draws a horizontal bar with a draggable grabber image and turns the grabber's position into a
 * frame index. A touch that lands within grabberHalfWidth of grabberX sets dragState to 1. While
 * that state holds, each move and the final release move grabberX, convert it to positionValue and
 * report it to the TrimListener, with slow true only on release. When a grabber view is set,
 * onDraw places it at grabberX. It also paints a translucent strip barHeight tall along the
 * bottom.
 */
package com.torvino.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FrameGrabberBar extends RelativeLayout {

	public FrameGrabberBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public FrameGrabberBar(Context context) {
		super(context);
		initialize(context);
	}

	private Paint paint;
	private int frameCount;
	private int positionValue;
	private int barHeight;
	private int playheadX;
	private int dragState;
	private int grabberHalfWidth;
	private int grabberX;
	private RelativeLayout.LayoutParams grabberParams;
	private ImageView grabber;
	private TrimListener listener;

	private void initialize(Context context) {
		frameCount = 0;
		positionValue = 0;
		barHeight = 0;
		playheadX = 0;
		dragState = 0; // Modes here: 0: none, 1: grabber
		grabberHalfWidth = 0;
		grabberX = 0;

		paint = new Paint();
		paint.setTextSize(12);
		paint.setColor(0xFF668800);
		paint.setStyle(Paint.Style.FILL);

		grabberParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		grabberParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (grabber != null) {
			// Centres the grabber on grabberX. For example, grabberX 50 with half width 10 gives a
			// left margin of 40.
			grabberParams.leftMargin = grabberX - grabberHalfWidth;
			grabber.setLayoutParams(grabberParams);
		}

		super.onDraw(canvas);

		// This is the initial colour with a lower alpha. The colour is set on every draw because
		// the paint is shared.
		paint.setColor(0x44668800);
		canvas.drawRect(0, getHeight() - barHeight, getWidth(), getHeight(),
				paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			dragState = 0;

			// The bounds are strict. With grabberX 50 and half width 10, x from 41 to 59 starts a
			// drag, but 40 and 60 do not.
			if ((grabberX - grabberHalfWidth < x)
					&& (grabberX + grabberHalfWidth > x)) dragState = 1;
			break;

		case MotionEvent.ACTION_CANCEL:
			dragState = 0;
			setPressed(false);
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			moveGrabber(x);
			notifyPosition(false);
			// Stops a scrolling parent from taking over the gesture in the middle of a drag.
			disallowParentIntercept(this);
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			moveGrabber(x);
			notifyPosition(true);
			dragState = 0;
			setPressed(false);
			invalidate();
			break;
		}
		// Every event is consumed, so the later move and up events of the gesture still reach this
		// view.
		return true;
	}

	private void moveGrabber(int x) {
		if (dragState == 1) {
			// Only the left edge is clamped, which keeps the left margin at 0 or more. The right
			// edge has no bound.
			if (x < grabberHalfWidth) {
				grabberX = grabberHalfWidth;
			} else {
				grabberX = x;
			}
		}
	}

	private void notifyPosition(boolean slow) {
		if (dragState == 1) {
			// Example: grabberX 110, half width 10, frameCount 1000 and width 400 give
			// (100*1000)/400 = 250. Integer division truncates the result, and the view must
			// already have a nonzero width.
			positionValue = ((grabberX - grabberHalfWidth) * frameCount)
					/ getWidth();
			if (listener != null) listener.onPositionChanged(positionValue,
					slow);
		}
	}

	private void disallowParentIntercept(View view) {
		if (view.getParent() != null)
			view.getParent().requestDisallowInterceptTouchEvent(true);
	}

	public void setListener(TrimListener listener) {
		this.listener = listener;
	}

	public void setCurrentPosition(int position) {
		// E.g. width 400, frameCount 1000, position 250 gives x 100; with no frame count yet it is
		// 0. The playhead is never drawn left of grabberX.
		playheadX = frameCount == 0 ? 0 : (getWidth() * position) / frameCount;
		if (playheadX < grabberX) playheadX = grabberX;
		invalidate();
	}

}
