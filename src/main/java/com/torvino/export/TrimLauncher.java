package com.torvino.export;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trims a video from start to end (ms) into a new clip beside it, or in place of it.
 */
public class TrimLauncher extends ExportLauncher {

    private String original;

    public TrimLauncher(Activity activity) {
        super(activity);
    }

    public void launch(Intent progressIntent, Intent nextIntent, String path, long startMs, long endMs, boolean replaceOriginal) {
        original = replaceOriginal ? path : null;
        List<String> args = new ArrayList<String>(Arrays.asList(
                "-ss", seconds(startMs), "-i", path, "-t", seconds(endMs - startMs), "-map", "0:v:0", "-map", "0:a?"));
        args.addAll(new EffectHelper(0, 2).encoderArgs());
        run(nextIntent, newFilePath(path, "trim", "mp4"), endMs - startMs, args);
    }

    /** In place, the trimmed clip takes the original's path. */
    @Override
    protected String onFinished(String output) {
        if (original == null) {
            return output;
        }
        File trimmed = new File(output);
        return trimmed.renameTo(new File(original)) ? original : null;
    }
}
