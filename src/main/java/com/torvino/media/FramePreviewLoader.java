package com.torvino.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvino.events.PlaybackEvents;
import com.torvino.export.EffectHelper;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Makes a preview of an effect off the main thread: one frame of the video run through the
 * effect's FFmpeg filter and scaled to fit maxDimension. Posts a ThumbnailReadyEvent with it,
 * or with null when it fails.
 */
public class FramePreviewLoader {

    private static final long PREVIEW_TIME_MS = 1000;

    public FramePreviewLoader(Activity activity) {
    }

    public void load(final String path, final int effectId, final int intensity, final int maxDimension) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PlaybackEvents.ThumbnailReadyEvent(makePreview(path, effectId, intensity, maxDimension)));
            }
        }, "VidTrim.Preview").start();
    }

    private static Bitmap makePreview(String path, int effectId, int intensity, int maxDimension) {
        String filter = EffectHelper.getFilter(effectId, intensity);
        String scale = String.format(Locale.US, "scale=%d:%d:force_original_aspect_ratio=decrease", maxDimension, maxDimension);
        // Seeking past the end gives no frame, so a short video is read from its start.
        for (long time : new long[]{PREVIEW_TIME_MS, 0}) {
            List<String> args = new ArrayList<String>(Arrays.asList("-loglevel", "error", "-ss", String.valueOf(time / 1000.0),
                    "-i", path, "-frames:v", "1", "-vf", (filter == null ? "" : filter + ",") + scale,
                    "-f", "image2pipe", "-c:v", "png", "pipe:1"));
            try {
                Process process = FFmpegLoader.command(args).redirectErrorStream(false).start();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                InputStream in = process.getInputStream();
                byte[] chunk = new byte[16384];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    png.write(chunk, 0, n);
                }
                if (process.waitFor() == 0 && png.size() > 0) {
                    return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return null;
    }
}
