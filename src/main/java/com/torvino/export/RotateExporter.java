package com.torvino.export;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a video by a multiple of 90 degrees clockwise: quickly by writing the rotation into the
 * display matrix with stream copy, or by re-encoding the turned pixels.
 */
public class RotateExporter extends ExportLauncher {

    public RotateExporter(Activity activity) {
        super(activity);
    }

    public void rotate(Intent progressIntent, Intent nextIntent, String path, int rotation, boolean reEncode) {
        int clockwise = ((rotation % 360) + 360) % 360;
        List<String> args = new ArrayList<String>();
        if (reEncode) {
            // The video's own rotation is part of the given one, so the input is read unturned.
            args.addAll(Arrays.asList("-display_rotation", "0", "-i", path, "-map", "0:v:0", "-map", "0:a?"));
            if (clockwise == 90) {
                args.addAll(Arrays.asList("-vf", "transpose=clock"));
            } else if (clockwise == 180) {
                args.addAll(Arrays.asList("-vf", "hflip,vflip"));
            } else if (clockwise == 270) {
                args.addAll(Arrays.asList("-vf", "transpose=cclock"));
            }
            args.addAll(new EffectHelper(0, 2).encoderArgs());
        } else {
            // The display matrix holds the counterclockwise angle.
            args.addAll(Arrays.asList("-display_rotation", String.valueOf(-clockwise), "-i", path,
                    "-map", "0", "-c", "copy"));
        }
        run(nextIntent, newFilePath(path, "rotated", "mp4"), readDuration(path), args);
    }
}
