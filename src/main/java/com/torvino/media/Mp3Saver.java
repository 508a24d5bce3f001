package com.torvino.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.torvino.export.ExportLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saves the audio of a video, from start to end (ms; 0 and 0 for all of it), as an MP3 named
 * name in the device's music folder. The result is played when the job ends.
 */
public class Mp3Saver extends ExportLauncher {

    public Mp3Saver(Activity activity) {
        super(activity);
    }

    public void save(Intent progressIntent, String name, String path, long start, long end) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        folder.mkdirs();
        File output = new File(folder, name + ".mp3");
        for (int i = 2; output.exists(); i++) {
            output = new File(folder, name + "_" + i + ".mp3");
        }
        List<String> args = new ArrayList<String>();
        long duration = end - start;
        if (end > start) {
            args.addAll(Arrays.asList("-ss", seconds(start), "-t", seconds(duration)));
        } else {
            duration = readDuration(path);
        }
        args.addAll(Arrays.asList("-i", path, "-vn", "-c:a", "libmp3lame", "-q:a", "2"));
        run(null, output.getPath(), duration, args);
    }
}
