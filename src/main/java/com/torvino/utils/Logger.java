/*
 * Thin wrappers over android.util.Log. Info and error messages go under one fixed tag, while
 * log(priority, tag, msg) uses the caller's tag.
 */
package com.torvino.utils;

import android.util.Log;

/**
 * Writes the app's diagnostic messages to the Android log.
 */
public class Logger {
    private static final String TAG = "VidTrim";

    public static void log(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable e) {
        // String.valueOf turns a null message into "null". The throwable is passed as well, so its
        // stack trace is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
