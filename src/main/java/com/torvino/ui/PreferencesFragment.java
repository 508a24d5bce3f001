/*
 * Fills this fragment with the preferences from the R.xml.preferences resource when it is created.
 */
package com.torvino.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.torvino.ffmpeg.R;

public class PreferencesFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
