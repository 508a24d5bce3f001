package com.torvino.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FrameBuffer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Decodes frames at a fixed size on a worker thread and hands each Bitmap to the listener on the
 * handler's thread. Positions are whole seconds.
 */
public class FrameLoader extends Thread {

	private final Handler handler;
	private final FFmpegDecoder decoder;
	private final int width;
	private final int height;
	private final LinkedBlockingDeque<Request> requests = new LinkedBlockingDeque<Request>();
	private volatile FrameLoadListener listener;
	private volatile boolean running = true;

	public FrameLoader(Context context, Handler handler, FFmpegDecoder decoder, int width, int height) {
		super("FrameLoader");
		this.handler = handler;
		this.decoder = decoder;
		this.width = width;
		this.height = height;
	}

	public void setListener(FrameLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Queues the frame at the given second for the view. The newest request is decoded first.
	 */
	public void load(int position, FrameView view) {
		requests.offerFirst(new Request(position, view));
	}

	/**
	 * Stops the worker; frames still queued are dropped.
	 */
	public void release() {
		running = false;
		listener = null;
		interrupt();
	}

	@Override
	public void run() {
		FrameBuffer frameBuffer = null;
		try {
			synchronized (decoder) {
				frameBuffer = decoder.getFrameBuffer(decoder.getVideoStream(), width, height);
			}
			if (frameBuffer == null) return;
			ShortBuffer shortBuffer = ByteBuffer.allocateDirect(frameBuffer.getSize()).asShortBuffer();

			while (running) {
				final Request request = requests.take();
				// A view that moved on to another position no longer needs this frame.
				if (request.view.getPosition() != request.position) continue;

				boolean found;
				synchronized (decoder) {
					found = decoder.readFrameAt(frameBuffer, request.position * 1000L);
				}
				if (!found) continue;

				shortBuffer.position(0);
				frameBuffer.copyTo(shortBuffer);
				shortBuffer.position(0);
				final Bitmap bitmap = Bitmap.createBitmap(frameBuffer.getWidth(),
						frameBuffer.getHeight(), Bitmap.Config.RGB_565);
				bitmap.copyPixelsFromBuffer(shortBuffer);

				handler.post(new Runnable() {
					public void run() {
						FrameLoadListener l = listener;
						if (l != null) l.onFrameLoaded(request.position, request.view, bitmap);
					}
				});
			}
		} catch (InterruptedException e) {
			// release() was called.
		} finally {
			if (frameBuffer != null) frameBuffer.release();
		}
	}

	private static class Request {
		final int position;
		final FrameView view;

		Request(int position, FrameView view) {
			this.position = position;
			this.view = view;
		}
	}
}
