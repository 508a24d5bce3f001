/*
 * Maps a duration in milliseconds linearly onto the view's width, with one handle width of padding
 * on each side, through timeToX and xToTime. It draws the selected range [startPos, endPos] and a
 * position marker. On touch down, pickTarget chooses what to drag. Each later move, up or cancel
 * goes through moveTo, which clamps the time, redraws and tells the TrimListener, with true, only
 * when the value changed. setRange and setCurrentPosition change the same fields from code and do
 * not notify the listener.
 */
package com.torvino.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvino.utils.TrimListener;

/**
 * A bar over the video's duration with a start handle, an end handle and a position marker, all
 * in milliseconds. Dragging a handle or the marker reports the new time to the TrimListener.
 */
public class TrimmerView extends View {

    /**
     * Values for the dragging field; DRAG_NONE means no gesture is moving anything.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_POSITION = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp. The 12 dp handle width and the 2 dp marker width scale with it.
     */
    private final float density;

    private int duration = 0;
    private int startPos = 0;
    private int endPos = 0;
    private int position = 0;
    private int dragging = DRAG_NONE;
    private TrimListener listener;

    public TrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setListener(TrimListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the selection and the duration it lies in; the marker is kept inside the duration.
     */
    public void setRange(int start, int end, int duration) {
        this.duration = Math.max(duration, 0);
        startPos = clamp(start, 0, this.duration);
        // End is clamped to start, so end is never before start: setRange(5000, 3000, 10000)
        // leaves both at 5000. A negative duration becomes 0 and collapses every time to 0.
        endPos = clamp(end, startPos, this.duration);
        // The marker keeps its old time unless the new duration cuts it off.
        position = clamp(position, 0, this.duration);
        invalidate();
    }

    public void setCurrentPosition(int ms) {
        position = clamp(ms, 0, duration);
        invalidate();
    }

    /**
     * Twelve dp in pixels, e.g. 36 px at density 3.
     */
    private float handleWidth() {
        return 12 * density;
    }

    private float barLeft() {
        return handleWidth();
    }

    private float barRight() {
        return getWidth() - handleWidth();
    }

    /**
     * With width 1000 px and density 1, the bar runs from 12 to 988. For duration 10000, 2500 ms
     * maps to 12 + 976 * 2500 / 10000 = 256. A zero duration puts every time at the left edge
     * instead of dividing by zero.
     */
    private float timeToX(int ms) {
        if (duration <= 0) {
            return barLeft();
        }
        return barLeft() + (barRight() - barLeft()) * ms / duration;
    }

    /**
     * The inverse of timeToX: x = 256 gives 244 * 10000 / 976 = 2500. Before layout the width is
     * not positive, so every x gives 0.
     */
    private int xToTime(float x) {
        float width = barRight() - barLeft();
        if (width <= 0 || duration <= 0) {
            return 0;
        }
        // Touches left or right of the bar clamp to 0 or to duration.
        return clamp(Math.round((x - barLeft()) * duration / width), 0, duration);
    }

    /**
     * Expects min <= max; when min is larger, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getHeight();
        float barTop = height / 3;
        float barBottom = height * 2 / 3;
        float startX = timeToX(startPos);
        float endX = timeToX(endPos);
        float handle = handleWidth();

        // The whole duration, then the selection over it.
        paint.setColor(0xFF444444);
        canvas.drawRect(barLeft(), barTop, barRight(), barBottom, paint);
        paint.setColor(0xFF668800);
        canvas.drawRect(startX, barTop, endX, barBottom, paint);

        // The start handle stands left of its time and the end handle right of it.
        paint.setColor(0xFFDDDDDD);
        // The handles sit outside the selected range, so both stay visible and can be grabbed even
        // when start equals end.
        canvas.drawRect(startX - handle, 0, startX, height, paint);
        canvas.drawRect(endX, 0, endX + handle, height, paint);

        paint.setColor(0xFFFF4444);
        float markerX = timeToX(position);
        // The marker is two dp wide and centred on its time.
        canvas.drawRect(markerX - density, 0, markerX + density, height, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, so a disabled or empty bar gets none of its later
        // events.
        if (!isEnabled() || duration <= 0) {
            return false;
        }

        float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = pickTarget(x);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A handle moves only once dragged; a tap elsewhere moves the marker at once.
                if (dragging == DRAG_POSITION) {
                    moveTo(x);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final x is applied before dragging is reset, so a cancel also applies its
                // last x.
                moveTo(x);
                dragging = DRAG_NONE;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * A touch near a handle grabs that handle; the nearer one wins. Any other touch moves the
     * marker.
     */
    private int pickTarget(float x) {
        // Distances are measured to the handle centres, half a width outside startX and endX. With
        // a handle of 12 and startX = 256, the centre is 250, and a touch at 270 is 20 away,
        // within reach 24. Ties go to the start handle.
        float reach = 2 * handleWidth();
        float toStart = Math.abs(x - (timeToX(startPos) - handleWidth() / 2));
        float toEnd = Math.abs(x - (timeToX(endPos) + handleWidth() / 2));

        if (toStart <= reach && toStart <= toEnd) {
            return DRAG_START;
        }
        if (toEnd <= reach) {
            return DRAG_END;
        }
        return DRAG_POSITION;
    }

    private void moveTo(float x) {
        switch (dragging) {
            case DRAG_START: {
                // Adding half a handle width turns the grabbed handle centre back into the range
                // edge. Clamping to endPos keeps start at or before end.
                int time = clamp(xToTime(x + handleWidth() / 2), 0, endPos);
                if (time != startPos) {
                    startPos = time;
                    invalidate();
                    if (listener != null) {
                        listener.onStartChanged(startPos, true);
                    }
                }
                break;
            }
            case DRAG_END: {
                // Subtracting half a handle width does the same for the end handle, and clamping
                // to startPos keeps end at or after start.
                int time = clamp(xToTime(x - handleWidth() / 2), startPos, duration);
                if (time != endPos) {
                    endPos = time;
                    invalidate();
                    if (listener != null) {
                        listener.onEndChanged(endPos, true);
                    }
                }
                break;
            }
            case DRAG_POSITION: {
                int time = xToTime(x);
                // Only real changes redraw and notify, so move events that land on the same
                // millisecond cause no repeat callbacks.
                if (time != position) {
                    position = time;
                    invalidate();
                    if (listener != null) {
                        listener.onPositionChanged(position, true);
                    }
                }
                break;
            }
        }
    }
}
