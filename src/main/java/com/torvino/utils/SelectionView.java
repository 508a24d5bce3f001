/*
 * Draws a selection as a filled rectangle from startX to endX over the full height, with two
 * duration labels in the top row. The labels are formatted with DurationFormatter only once, in
 * the constructor, from startX and endX, which are both 0 at that point.
 */
package com.torvino.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class SelectionView extends View {

	private int startX = 0;
	private int endX = 0;
	private int selectionColor = 0xFF668800;
	private int textColor = 0xFFFFFFFF;
	private String leftLabel;
	private String rightLabel;

	private Paint paint = new Paint();

	public SelectionView(Context context) {
		super(context);
		paint.setTextSize(12);
		paint.setStyle(Paint.Style.FILL);
		leftLabel = DurationFormatter.format(startX);
		rightLabel = DurationFormatter.format(endX);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(textColor);
		// The baseline sits one ascent below the top, so the glyphs start at y 0.
		canvas.drawText(leftLabel, 0, -paint.ascent(), paint);
		// The right label starts where the left label's measured width ends, so the two sit side
		// by side.
		canvas.drawText(rightLabel, paint.measureText(leftLabel), -paint.ascent(), paint);
		paint.setColor(selectionColor);
		// The rectangle is drawn after the text, so it covers any label it overlaps. When startX
		// equals endX it has zero width.
		canvas.drawRect(startX, 0, endX, getHeight(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
