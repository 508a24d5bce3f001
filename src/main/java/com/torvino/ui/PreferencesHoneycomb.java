package com.torvino.ui;

import android.preference.PreferenceActivity;

import com.torvino.ffmpeg.XmlResources;

import java.util.List;

/**
 * Header-based settings screen; the header list is built from an XML resource.
 */
public class PreferencesHoneycomb extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlResources.preference_headers, target);
	}

}
