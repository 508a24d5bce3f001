package com.torvino.ui;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Hands the licence server's answer to LicensedActivity, which posts it to the main thread.
 */
public class LicenseCallbackImpl implements LicenseCheckerCallback {

	private final LicensedActivity activity;

	public LicenseCallbackImpl(LicensedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void allow(int reason) {
		if (!activity.isFinishing()) {
			activity.handleLicenseResult(true);
		}
	}

	@Override
	public void dontAllow(int reason) {
		if (!activity.isFinishing()) {
			activity.handleLicenseResult(false);
		}
	}

	@Override
	public void applicationError(int errorCode) {
		dontAllow(errorCode);
	}
}
