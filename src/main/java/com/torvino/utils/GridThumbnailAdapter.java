/*
 * Binds each cursor row into an inflated cell by setting the title and giving the thumbnail view,
 * tagged with the row's path, to ThumbnailCallback to fill. It is created with a null cursor and
 * flags 0, so it shows nothing until a cursor is supplied.
 */
package com.torvino.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvino.VidTrimPro.R;

/**
 * Grid cells over the MediaStore video cursor: thumbnail and title.
 */
public class GridThumbnailAdapter extends CursorAdapter {
    protected final ThumbnailCallback callback;
    private final int layoutRes;

    public GridThumbnailAdapter(Context context, ThumbnailCallback callback) {
        this(context, callback, R.layout.grid_item);
    }

    /**
     * Lets a subclass use its own row layout; ListThumbnailAdapter passes list_item.
     */
    protected GridThumbnailAdapter(Context context, ThumbnailCallback callback, int layoutRes) {
        super(context, null, 0);
        this.callback = callback;
        this.layoutRes = layoutRes;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layoutRes, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getColumnIndexOrThrow throws when the cursor lacks the DATA or TITLE column.
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        // A missing title falls back to the file name without its extension.
        if (title == null) {
            title = new FileName(path).getTitle();
        }
        ((TextView) view.findViewById(R.id.videoTitle)).setText(title);

        Video video = (Video) view.findViewById(R.id.videoThumbnail);
        // The path is set before the callback, so loaders can compare it with the view's current
        // path. ImageLoader.wants does this and drops a thumbnail meant for a row this recycled
        // view no longer shows.
        video.setPath(path);
        callback.onThumbnailRequested(video);
    }
}
