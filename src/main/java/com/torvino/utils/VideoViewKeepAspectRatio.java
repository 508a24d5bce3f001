/*
 * Sizes a video view to the largest box with the video's aspect ratio that fits the space offered.
 * setVideoSize stores the video's dimensions and requests a new layout, and onMeasure uses them,
 * keeping the plain VideoView measurement until both are positive.
 */
package com.torvino.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that keeps the aspect ratio of the size given to setVideoSize within its bounds.
 */
public class VideoViewKeepAspectRatio extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public VideoViewKeepAspectRatio(Context context) {
        super(context);
    }

    public VideoViewKeepAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        // Shrink one side so width:height matches the video
        if (videoWidth * height > width * videoHeight) {
            // Example: a 320x240 video offered 1000x1000 gives 320*1000 > 1000*240, so height
            // becomes 1000*240/320 = 750 and width stays 1000.
            height = width * videoHeight / videoWidth;
        } else if (videoWidth * height < width * videoHeight) {
            width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }
}
