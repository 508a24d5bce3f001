package com.torvino.utils;

import android.graphics.Bitmap;

/**
 * Receives, on the main thread, a frame that FrameLoader decoded for a view. The view may show
 * another position by then.
 */
public interface FrameLoadListener {

	void onFrameLoaded(int position, FrameView view, Bitmap bitmap);
}
