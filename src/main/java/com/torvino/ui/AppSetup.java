package com.torvino.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torvino.ffmpeg.R;

/**
 * The app's one-time setup: the preference defaults from R.xml.preferences.
 */
public class AppSetup {

    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }
}
