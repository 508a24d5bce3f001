/*
 * Builds the FFmpeg arguments that join several clips, then hands them to run together with the
 * summed duration and an output path derived from the first clip. When the clips are compatible,
 * they are listed in a cache text file and read by the concat demuxer with stream copy. Otherwise
 * each clip is scaled and padded to one frame size and frame rate, and the results are joined by
 * the concat filter and encoded with the encoder arguments from the EffectHelper.
 */
package com.torvino.export;

import android.app.Activity;
import android.content.Intent;

import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.utils.MediaInfoTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins clips in list order into one video beside the first: with stream copy when they are
 * compatible, else re-encoded at the chosen frame size and quality.
 */
public class MergeExporter extends ExportLauncher {

    public MergeExporter(Activity activity) {
        super(activity);
    }

    /**
     * Expects at least one item. The re-encode path reads items.get(0) directly, and the output
     * path always does.
     */
    public void merge(Intent progressIntent, List<MediaInfoTask.MediaItem> items, EffectHelper effects, boolean compatible) {
        List<String> args = new ArrayList<String>();
        long duration = 0;
        boolean allAudio = true;
        for (MediaInfoTask.MediaItem item : items) {
            duration += item.info.getDuration();
            // Audio is kept only if every clip has an audio codec, because the concat filter needs
            // the same streams from every input.
            allAudio &= item.info.getAudioCodec() != null;
        }
        if (compatible) {
            File list = new File(context.getCacheDir(), "merge.txt");
            try {
                FileWriter writer = new FileWriter(list);
                for (MediaInfoTask.MediaItem item : items) {
                    // A single quote inside the quoted path becomes '\'' (close the quote, add an
                    // escaped quote, reopen it), so the path "it's.mp4" is written as
                    // 'it'\''s.mp4'.
                    writer.write("file '" + item.source.replace("'", "'\\''") + "'\n");
                }
                writer.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The option -safe 0 lets the concat list name absolute paths.
            args.addAll(Arrays.asList("-f", "concat", "-safe", "0", "-i", list.getPath(), "-c", "copy"));
        } else {
            int height = effects.getHeight();
            MediaInfoTask.MediaItem first = items.get(0);
            // Takes the first clip's aspect ratio at the chosen height and rounds the width to an
            // even number. For example, height 480 with a 1280x720 clip gives 853.33, halved to
            // 426.67, rounded to 427, doubled to 854.
            int width = Math.round(height * (float) first.info.getWidth() / first.info.getHeight() / 2) * 2;
            StringBuilder filter = new StringBuilder();
            StringBuilder inputs = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                args.add("-i");
                args.add(items.get(i).source);
                // Scales each input down to fit, pads it centred to width by height, and sets
                // square pixels and 25 fps, so every concat segment matches.
                filter.append("[").append(i).append(":v:0]scale=").append(width).append(':').append(height)
                        .append(":force_original_aspect_ratio=decrease,pad=").append(width).append(':').append(height)
                        .append(":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25[v").append(i).append("];");
                inputs.append("[v").append(i).append(']');
                if (allAudio) {
                    // The concat filter takes its inputs interleaved per segment, as in
                    // [v0][0:a:0][v1][1:a:0].
                    inputs.append('[').append(i).append(":a:0]");
                }
            }
            filter.append(inputs).append("concat=n=").append(items.size()).append(":v=1:a=").append(allAudio ? 1 : 0)
                    .append(allAudio ? "[v][a]" : "[v]");
            args.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]"));
            if (allAudio) {
                args.addAll(Arrays.asList("-map", "[a]"));
            }
            args.addAll(effects.encoderArgs());
        }
        run(new Intent(context, VideoDetails.class), newFilePath(items.get(0).source, "merged", "mp4"), duration, args);
    }
}
