/*
 * Turns millisecond counts, doubles and byte counts into display strings with Locale.US, so digits
 * and separators do not change with the device language, and reads whether the screen layout is
 * large or bigger.
 */
package com.torvino.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Formats durations, numbers and file sizes for display.
 */
public class DurationFormatter {

    /**
     * 10000 gives "0:10", 3723000 gives "1:02:03".
     */
    public static String format(long ms) {
        // Negative input gives "0:00". Milliseconds below a second are dropped, so 1999 gives
        // "0:01". Minutes are not zero-padded when there are no hours.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String format(double value, int decimals) {
        // The decimal count is built into the pattern, so format(2.25, 1) uses "%.1f".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // bytes is at least 1024 here, so the loop divides at least once and unit becomes 0 or
        // more. It stops at TB, so 2^50 bytes shows as "1024.0 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return format(size, 1) + " " + units[unit];
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both the large and the xlarge layout sizes count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
