/*
 * Binds list rows with the grid cell's title and thumbnail, then adds the video's duration and
 * size formatted by DurationFormatter.
 */
package com.torvino.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.torvino.VidTrimPro.R;

/**
 * List rows over the MediaStore video cursor: thumbnail, title, duration and size.
 */
public class ListThumbnailAdapter extends GridThumbnailAdapter {

    public ListThumbnailAdapter(Context context, ThumbnailCallback callback) {
        super(context, callback, R.layout.list_item);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The superclass fills the title and thumbnail first, so list_item must carry the same
        // view ids as grid_item.
        super.bindView(view, context, cursor);
        // DURATION is read as milliseconds and SIZE as bytes: 65000 shows as "1:05" and 5242880 as
        // "5.0 MB".
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        ((TextView) view.findViewById(R.id.videoDuration)).setText(DurationFormatter.format(duration));
        ((TextView) view.findViewById(R.id.videoSize)).setText(DurationFormatter.formatSize(size));
    }
}
