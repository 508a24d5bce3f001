/*
 * Supplies the gallery with one thumbnail view per second of the grabber's video, where the item
 * and id of each entry are simply its position. A view handed back as convertView is reused when
 * it is a FrameView. Its position is reset and its image cleared before the grabber's frame loader
 * is asked for the new frame.
 */
package com.torvino.VidTrimPro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torvino.utils.FrameView;

/**
 * One FrameView a second of the FrameGrabber's video; each view asks the grabber's FrameLoader
 * for its frame.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context context;
    private final FrameGrabber grabber;

    public GalleryAdapter(Context context, FrameGrabber grabber) {
        this.context = context;
        this.grabber = grabber;
    }

    @Override
    public int getCount() {
        // Read from the grabber on every call, so a duration of 0 gives an empty gallery.
        return grabber.durationSec;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameView view;
        if (convertView instanceof FrameView) {
            view = (FrameView) convertView;
        } else {
            view = new FrameView(context);
            // Only new views get the fixed 176 x 144 cell and fit-center scaling; reused views
            // already carry them.
            view.setLayoutParams(new Gallery.LayoutParams(176, 144));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        view.setPosition(position);
        // Clearing first keeps a reused view from showing the frame of its old position until the
        // loader delivers the new one.
        view.setImageBitmap(null);
        grabber.frameLoader.load(position, view);
        return view;
    }
}
