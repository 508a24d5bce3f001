/*
 * One daemon thread takes views from a queue, looks up the path last asked for each, gets its
 * bitmap from the TimedCache or decodes one, caches it and posts it to the handler. load adds or
 * re-adds a view at the back, so the worker only sees the latest path for it. The posted runnable
 * checks again that the view still wants that path before setting it. Requests queued before start
 * wait for it. stopLoading ends the worker, and start may then create a new one. Queue, map, flag
 * and thread are guarded by this object's monitor.
 */
package com.torvino.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.widget.ImageView;

import com.torvino.cache.TimedCache;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.ffmpeg.VideoInfo;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes thumbnails from a frame of each video on a worker thread, caches them by path and sets
 * them on their views on the handler's thread. The latest request for a view wins.
 */
public class ImageLoader {
    private static final int MAX_SIZE = 256;

    private final Context context;
    private final Handler handler;
    private final TimedCache cache;
    /**
     * Weak keys, so views that are no longer used elsewhere are not kept alive by this map.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    /**
     * Holds each view at most once, because load removes it before adding it.
     */
    private final LinkedList<ImageView> queue = new LinkedList<>();
    private Thread thread;
    private boolean running;

    public ImageLoader(Context context, Handler handler, TimedCache cache) {
        this.context = context;
        this.handler = handler;
        this.cache = cache;
    }

    public synchronized void start() {
        // A second start while a worker exists does nothing.
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "ImageLoader");
        // A daemon thread does not keep the process's JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void load(String path, ImageView target) {
        wanted.put(target, path);
        // Removing and then appending moves a view asked for twice to the back, so it is decoded
        // once, for its latest path.
        queue.remove(target);
        queue.addLast(target);
        notifyAll();
    }

    public synchronized void stopLoading() {
        running = false;
        queue.clear();
        notifyAll();
        // Clearing thread lets start create a fresh worker. The woken old worker sees running
        // false and returns.
        thread = null;
    }

    private void work() {
        while (true) {
            final ImageView view;
            final String path;
            synchronized (this) {
                // The loop re-checks after each wake, so a spurious wakeup or a notify for
                // stopLoading never removes from an empty queue.
                while (running && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                view = queue.removeFirst();
                // Read under the lock; null when the weak entry was cleared or was never set.
                path = wanted.get(view);
            }
            if (path == null) {
                continue;
            }

            // Cache lookup and decoding run outside the lock, so load calls on the main thread are
            // not blocked by a slow decode.
            Bitmap bitmap = cache.get(path);
            if (bitmap == null) {
                bitmap = decode(path);
                if (bitmap == null) {
                    // A failed decode is not cached, so the same path is tried again on its next
                    // request.
                    continue;
                }
                cache.put(path, bitmap);
            }

            final Bitmap result = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the handler's thread, because the view may have been rebound to
                    // another video while this one decoded.
                    if (wants(view, path)) {
                        view.setImageBitmap(result);
                    }
                }
            });
        }
    }

    private synchronized boolean wants(ImageView view, String path) {
        // For a Video, the path set in bindView decides. Other ImageViews use the latest path
        // given to load.
        if (view instanceof Video) {
            return path.equals(((Video) view).getPath());
        }
        return path.equals(wanted.get(view));
    }

    /**
     * A frame at 1 s (or mid-way through shorter videos), scaled to at most MAX_SIZE pixels a
     * side and turned upright; null when the file cannot be decoded.
     */
    private Bitmap decode(String path) {
        if (!FFmpegLoader.load()) {
            return null;
        }
        FFmpegDecoder decoder = new FFmpegDecoder();
        FrameBuffer frame = null;
        try {
            if (!decoder.open(path)) {
                return null;
            }
            VideoInfo info = new VideoInfo();
            decoder.readInfo(info);
            int width = info.getWidth();
            int height = info.getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            // A 1920x1080 video gives scale 256 / 1920, so the size is 256x144. Smaller videos
            // keep scale 1 and are never enlarged. & ~1 rounds each side down to an even number,
            // with a floor of 2.
            float scale = Math.min(1f, (float) MAX_SIZE / Math.max(width, height));
            width = Math.max(2, Math.round(width * scale) & ~1);
            height = Math.max(2, Math.round(height * scale) & ~1);

            frame = decoder.getFrameBuffer(decoder.getVideoStream(), width, height);
            // The seek time is 1000 or half the duration, whichever is smaller, in the same
            // milliseconds FrameLoader uses; a 1500 ms video is read at 750.
            if (frame == null || !decoder.readFrameAt(frame, Math.min(1000, info.getDuration() / 2))) {
                return null;
            }
            ShortBuffer pixels = ByteBuffer.allocateDirect(frame.getSize()).asShortBuffer();
            frame.copyTo(pixels);
            // copyTo leaves the buffer position at its end, so it is rewound before the pixels are
            // read back.
            pixels.rewind();
            Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(pixels);

            // Applies the rotation from the stream info, so portrait recordings show upright. A 90
            // degree turn swaps width and height.
            if (info.getRotation() != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(info.getRotation());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            if (frame != null) {
                frame.release();
            }
            // The decoder is closed on every exit, including failures and exceptions. The frame is
            // released first when one was made.
            decoder.close();
        }
    }
}
