package com.torvino.utils;

import android.os.AsyncTask;

import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads each given path's VideoInfo off the main thread and hands one MediaItem per path, in
 * order, to the callback on the main thread; null stands for a file that cannot be opened.
 */
public class MediaInfoTask extends AsyncTask<String, Void, List<MediaInfoTask.MediaItem>> {

    private final Callback callback;

    public MediaInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected List<MediaItem> doInBackground(String... paths) {
        List<MediaItem> items = new ArrayList<>(paths.length);
        FFmpegLoader.load();
        for (String path : paths) {
            items.add(read(path));
        }
        return items;
    }

    private static MediaItem read(String path) {
        FFmpegDecoder decoder = new FFmpegDecoder();
        try {
            if (path != null && decoder.open(path)) {
                VideoInfo info = new VideoInfo();
                decoder.readInfo(info);
                return new MediaItem(path, info);
            }
            return null;
        } finally {
            decoder.close();
        }
    }

    @Override
    protected void onPostExecute(List<MediaItem> items) {
        for (MediaItem item : items) {
            callback.onResult(item);
        }
    }

    /**
     * A file and its video info.
     */
    public static class MediaItem {
        public String source;
        public VideoInfo info;

        public MediaItem(String source, VideoInfo info) {
            this.source = source;
            this.info = info;
        }
    }

    public interface Callback {
        void onResult(MediaItem item);
    }
}
