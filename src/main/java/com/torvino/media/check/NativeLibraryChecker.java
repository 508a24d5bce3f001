package com.torvino.media.check;

import android.app.Activity;

import com.torvino.ffmpeg.FFmpegLoader;

/**
 * The older codec check: passes when the codec libraries load through FFmpegLoader.
 */
public class NativeLibraryChecker {

    public static boolean verifyLibraries(Activity activity, String[] names) {
        return FFmpegLoader.load();
    }
}
