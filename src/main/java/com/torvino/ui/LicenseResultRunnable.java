package com.torvino.ui;

/**
 * Runs on the main thread: calls onLicenseAllowed or onLicenseDenied.
 */
public class LicenseResultRunnable implements Runnable {

	private final LicensedActivity activity;

	private final boolean allow;

	public LicenseResultRunnable(LicensedActivity activity, boolean allow) {
		this.activity = activity;
		this.allow = allow;
	}

	@Override
	public void run() {
		if (allow) {
			activity.onLicenseAllowed();
		} else {
			activity.onLicenseDenied();
		}
	}
}
