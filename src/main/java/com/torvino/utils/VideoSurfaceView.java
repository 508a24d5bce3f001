/*
 * SurfaceView for video that sizes itself to the video's aspect ratio. initialize registers the
 * view as its own SurfaceHolder callback. As a result, surfaceHolder is set only between
 * surfaceCreated and surfaceDestroyed, and surfaceChanged records the surface's width and height.
 */
package com.torvino.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private int videoWidth;
	private int videoHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	private boolean holderReady = false;
	private boolean playerReady = false;

	public VideoSurfaceView(Context context) {
		super(context);
		initialize();
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initialize();
	}

	private void initialize() {
		videoWidth = 0;
		videoHeight = 0;

		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no video size yet (0 by 0), getDefaultSize takes the spec size for EXACTLY and
		// AT_MOST, and the aspect step below is skipped.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		// Keep the video's aspect ratio within the available space
		if ((videoWidth > 0) && (videoHeight > 0)) {
			// Compares the two ratios by cross-multiplying, so the math stays in integers. A
			// 1920x1080 video in 800x800 gives 1920*800 > 800*1080, so the height becomes
			// 800*1080/1920 = 450.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;

			}
			else if (videoWidth * height < width * videoHeight) {
				// Here the space is wider than the video, so the width shrinks instead. A
				// 1080x1920 video in 800x800 gives a width of 800*1080/1920 = 450.
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		surfaceWidth = w;
		surfaceHeight = h;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

}
