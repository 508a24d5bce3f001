package com.torvino.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.torvino.ffmpeg.StringResources;
import com.torvino.licensing.LicenseCallback;
import com.torvino.licensing.LicenseValidator;

/**
 * Base activity for license checks; results are posted back through uiHandler to the main thread.
 */
public class LicensedActivity extends SherlockFragmentActivity {

	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCallback licenseCallback;

	private LicenseValidator licenseChecker;

	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate, so it is bound to the main thread's looper and posted results run
		// there.
		uiHandler = new Handler();

		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		licenseCallback = new LicenseCallbackImpl(this);

		licenseChecker = new LicenseValidator(this, new ServerManagedPolicy(
				this, new AESObfuscator(salt, getPackageName(), deviceId)),
				"YOUR_BASE64_PUBLIC_KEY");

	}

	/**
	 * Needs onCreate to have run first; licenseChecker is null before that.
	 */
	protected void checkLicense() {
		licenseChecker.checkAccess(licenseCallback);
	}

	private void displayMessage(final String message) {

	}

	private void handleLicenseResult(final boolean allow) {
		uiHandler.post(new LicenseResultRunnable(this, allow));
	}

	protected void onLicenseAllowed() {

	}

	protected void onLicenseDenied() {

	}

	/**
	 * Not cancelable, so the quit button is the only way to close it.
	 */
	protected Dialog createUnlicensedDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(StringResources.unlicensed_dialog_title)
				.setMessage(StringResources.unlicensed_dialog_body)
				.setNegativeButton(StringResources.quit_button,
						new QuitButtonListener(this)).setCancelable(false)
				.create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// licenseChecker is set only in onCreate, so this relies on onCreate having completed.
		licenseChecker.onDestroy();
	}

}
