/*
 * Builds a header-based settings screen from R.xml.preference_headers.
 */
package com.torvino.ui;

import android.preference.PreferenceActivity;

import com.torvino.ffmpeg.R;

import java.util.List;

public class PreferencesHoneycomb extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only PreferencesFragment may be loaded as a header's fragment. Any other name, including
		// null, gives false.
		return PreferencesFragment.class.getName().equals(fragmentName);
	}

}
