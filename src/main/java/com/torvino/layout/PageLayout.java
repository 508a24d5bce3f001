/*
 * Sets the activity's content to page_layout, inflates the header into header_frame and the page
 * layout into content_frame, and makes the toolbar the action bar. setTitle then sets the title
 * through whichever of the two is available.
 */
package com.torvino.layout;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torvino.VidTrimPro.R;

/**
 * Like ActivityLayout, with a header (e.g. an ImageView image_header) between the toolbar and the
 * content. The activity needs a NoActionBar theme.
 */
public class PageLayout {
    private final AppCompatActivity activity;
    /**
     * Kept for setTitle, which uses it when getSupportActionBar returns null.
     */
    private final Toolbar toolbar;

    public PageLayout(AppCompatActivity activity, int layoutRes, int headerRes) {
        this.activity = activity;
        activity.setContentView(R.layout.page_layout);
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(headerRes, (ViewGroup) activity.findViewById(R.id.header_frame), true);
        inflater.inflate(layoutRes, (ViewGroup) activity.findViewById(R.id.content_frame), true);

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
    }

    public void setTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            toolbar.setTitle(title);
        }
    }
}
