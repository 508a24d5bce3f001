package com.torvino.utils;

import android.app.Activity;
import android.content.Intent;

import com.torvino.activity.InitActivity;
import com.torvino.ffmpeg.FFmpegLoader;

/**
 * Hands a launch to InitActivity until the codecs are loaded in this process.
 */
public class IconChecker {

    /**
     * Returns true when the codecs are loaded or the launch comes back from InitActivity.
     * Otherwise it starts InitActivity with the caller's intent, finishes the caller and returns
     * false.
     */
    public static boolean check(Activity activity, int iconRes) {
        Intent src = activity.getIntent();
        if (FFmpegLoader.isLoaded() || src.getBooleanExtra("fromTorvinoInitActivity", false)) {
            return true;
        }
        Intent intent = new Intent(activity, InitActivity.class);
        intent.setAction(src.getAction());
        intent.setDataAndType(src.getData(), src.getType());
        intent.putExtras(src);
        intent.putExtra("iconResource", iconRes);
        intent.putExtra("package", activity.getPackageName());
        intent.putExtra("className", activity.getClass().getName());
        // A caller started for a result hands its result target on to the relaunched class.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
        activity.finish();
        return false;
    }
}
