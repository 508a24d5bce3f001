package com.torvino.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.utils.FileName;
import com.torvino.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs exports as jobs of the bundled ffmpeg on a worker thread, one at a time, while
 * ProgressActivity shows their progress. Exports the video with the effect and settings of an
 * EffectHelper; the other exporters build on the same job runner.
 */
public class ExportLauncher {

    protected final Context context;

    public ExportLauncher(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void launch(Intent progressIntent, Intent nextIntent, String path, EffectHelper effects) {
        List<String> args = new ArrayList<String>(Arrays.asList("-i", path));
        if (effects.externalAudioPath != null) {
            args.add("-i");
            args.add(effects.externalAudioPath);
        }
        VideoInfo info = readInfo(path);
        args.addAll(effects.outputArgs(info != null && info.getAudioCodec() != null));
        run(nextIntent, newFilePath(path, "edited", "mp4"), info == null ? 0 : info.getDuration(), args);
    }

    /** A path beside the file that doesn't exist yet, e.g. /x/clip_trim.mp4 or /x/clip_trim_2.mp4. */
    protected static String newFilePath(String path, String suffix, String extension) {
        FileName fileName = new FileName(path);
        String base = fileName.getDirectory() + "/" + fileName.getTitle() + "_" + suffix;
        File file = new File(base + "." + extension);
        for (int i = 2; file.exists(); i++) {
            file = new File(base + "_" + i + "." + extension);
        }
        return file.getPath();
    }

    /** A time in ms as FFmpeg's seconds, e.g. 2500 gives "2.500". */
    protected static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }

    /** Duration in ms, 0 when the file can't be read. */
    protected static long readDuration(String path) {
        VideoInfo info = readInfo(path);
        return info == null ? 0 : info.getDuration();
    }

    protected static VideoInfo readInfo(String path) {
        if (!FFmpegLoader.load()) {
            return null;
        }
        FFmpegDecoder decoder = new FFmpegDecoder();
        if (!decoder.open(path)) {
            return null;
        }
        VideoInfo info = new VideoInfo();
        decoder.readInfo(info);
        decoder.close();
        return info;
    }

    /**
     * Runs ffmpeg with args and then the output file. The sticky OngoingOperationEvent is 1 while
     * it runs. When it ends the output is scanned in and a sticky ExportFinishedEvent tells
     * ProgressActivity to open it with nextIntent (null: it is audio and is played).
     */
    protected void run(final Intent nextIntent, final String output, final long durationMs, final List<String> args) {
        final EventBus bus = EventBus.getDefault();
        bus.removeStickyEvent(PlaybackEvents.ExportFinishedEvent.class);
        bus.postSticky(new PlaybackEvents.OngoingOperationEvent(1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    if (execute(args, output, durationMs)) {
                        result = onFinished(output);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (result == null) {
                    new File(output).delete();
                } else {
                    FileRenamer.notifyMediaScanner(context, result, null);
                }
                Intent next = null;
                if (result != null && nextIntent != null) {
                    next = new Intent(nextIntent).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(result)));
                }
                bus.postSticky(new PlaybackEvents.ExportFinishedEvent(result, next));
                bus.postSticky(new PlaybackEvents.OngoingOperationEvent(0));
            }
        }, "VidTrim.Export").start();
    }

    /** Called on the worker thread after ffmpeg made output; returns the result's path, null on failure. */
    protected String onFinished(String output) {
        return output;
    }

    private boolean execute(List<String> args, String output, long durationMs) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("-progress", "pipe:1", "-nostats"));
        command.addAll(args);
        command.add(output);
        Logger.log(Log.DEBUG, "VidTrim.Export", "ffmpeg " + command);
        Process process = FFmpegLoader.command(command).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("out_time_us=") && durationMs > 0) {
                try {
                    long us = Long.parseLong(line.substring("out_time_us=".length()));
                    int percent = (int) Math.max(0, Math.min(100, us / 10 / durationMs));
                    EventBus.getDefault().post(new PlaybackEvents.ProgressEvent(percent));
                } catch (NumberFormatException ignore) {
                    // "N/A" before the first frame
                }
            } else if (!line.contains("=")) {
                log.append(line).append('\n');
            }
        }
        int exit = process.waitFor();
        if (exit != 0) {
            Logger.log(Log.ERROR, "VidTrim.Export", "ffmpeg exit " + exit + "\n" + log);
        }
        return exit == 0 && new File(output).length() > 0;
    }
}
