package com.torvino.utils;

import android.content.Context;

import com.torvino.ffmpeg.FFmpegLoader;

/**
 * Loads the codecs for InitActivity: 0 when they load, 1 when they do not.
 */
public class InitChecker {

    public static int check(Context context) {
        return FFmpegLoader.load() ? 0 : 1;
    }
}
