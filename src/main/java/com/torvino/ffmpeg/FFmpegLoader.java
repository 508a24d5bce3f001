package com.torvino.ffmpeg;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the FFmpeg libraries once per process.
 */
public class FFmpegLoader {

    private static boolean loaded;

    public static synchronized boolean load() {
        if (!loaded) {
            try {
                Loader.load(org.bytedeco.ffmpeg.global.avutil.class);
                Loader.load(org.bytedeco.ffmpeg.global.avcodec.class);
                Loader.load(org.bytedeco.ffmpeg.global.avformat.class);
                Loader.load(org.bytedeco.ffmpeg.global.swscale.class);
                loaded = true;
            } catch (Throwable e) {
                android.util.Log.e("VidTrim.FFmpeg", "Can't load codecs", e);
            }
        }
        return loaded;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /** A process of the bundled ffmpeg executable with the given arguments, output and errors merged. */
    public static ProcessBuilder command(List<String> args) {
        String executable = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        List<String> command = new ArrayList<String>();
        command.add(executable);
        command.add("-hide_banner");
        command.add("-nostdin");
        command.add("-y");
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The executable finds the libraries bundled beside it only through this path.
        String libraries = new File(executable).getParent();
        String old = System.getenv("LD_LIBRARY_PATH");
        builder.environment().put("LD_LIBRARY_PATH", old == null || old.isEmpty() ? libraries : libraries + File.pathSeparator + old);
        return builder;
    }
}
