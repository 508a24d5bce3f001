package com.torvino.VidTrimPro;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import com.torvino.utils.FrameView;

/**
 * Moves the FrameGrabber's big frame and position text to the second selected in the gallery.
 */
public class FrameSelectListener implements AdapterView.OnItemSelectedListener {

    private final FrameGrabber grabber;

    public FrameSelectListener(FrameGrabber grabber) {
        this.grabber = grabber;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        grabber.frameView.setPosition(position);
        grabber.positionText.setText((position + 1) + " / " + grabber.durationSec + " sec.");

        // The thumbnail is shown at once when it is there; otherwise the loader brings the frame.
        Drawable thumbnail = view instanceof FrameView ? ((FrameView) view).getDrawable() : null;
        grabber.frameView.setImageDrawable(thumbnail);
        if (thumbnail == null) {
            grabber.frameLoader.load(position, grabber.frameView);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
