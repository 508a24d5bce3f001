package com.torvino.events;

import android.content.Intent;
import android.graphics.Bitmap;

import com.torvino.ffmpeg.VideoInfo;

/**
 * The EventBus events of the app.
 */
public class PlaybackEvents {

    /** The info of a video opened by target; info is null when the file can't be read. */
    public static class VideoInfoEvent {
        public final VideoInfo info;
        public final Object target;

        public VideoInfoEvent(VideoInfo info, Object target) {
            this.info = info;
            this.target = target;
        }
    }

    /** The export options chosen: spinner positions of frame size and quality. */
    public static class ExportOptionsEvent {
        public final int frameSizeIndex;
        public final int qualityIndex;

        public ExportOptionsEvent(int frameSizeIndex, int qualityIndex) {
            this.frameSizeIndex = frameSizeIndex;
            this.qualityIndex = qualityIndex;
        }
    }

    /** A preview frame, null when none could be made. */
    public static class ThumbnailReadyEvent {
        public final Bitmap bitmap;

        public ThumbnailReadyEvent(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** An MP3 export of path from start to end (ms; 0 and 0 for the whole file) named name. */
    public static class ExportParams {
        public final String path;
        public final String name;
        public final long start;
        public final long end;

        public ExportParams(String path, String name, long start, long end) {
            this.path = path;
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    /** Sticky: status 1 while an export runs, 0 after. */
    public static class OngoingOperationEvent {
        public final int status;

        public OngoingOperationEvent(int status) {
            this.status = status;
        }
    }

    /** Progress of the running export in percent. */
    public static class ProgressEvent {
        public final int percent;

        public ProgressEvent(int percent) {
            this.percent = percent;
        }
    }

    /** Sticky: the export ended; outputPath is null when it failed, next opens the result. */
    public static class ExportFinishedEvent {
        public final String outputPath;
        public final Intent next;

        public ExportFinishedEvent(String outputPath, Intent next) {
            this.outputPath = outputPath;
            this.next = next;
        }
    }
}
