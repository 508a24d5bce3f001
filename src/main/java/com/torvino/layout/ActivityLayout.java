package com.torvino.layout;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.torvino.VidTrimPro.R;

/**
 * Sets an activity's content to a toolbar with the given layout below it, and makes the toolbar
 * the activity's action bar. The activity needs a NoActionBar theme.
 */
public class ActivityLayout {

    public ActivityLayout(AppCompatActivity activity, int layoutRes) {
        activity.setContentView(R.layout.toolbar_activity);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_frame);
        activity.getLayoutInflater().inflate(layoutRes, content, true);

        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
    }
}
