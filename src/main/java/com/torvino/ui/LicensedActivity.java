package com.torvino.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.torvino.ffmpeg.R;

public class LicensedActivity extends AppCompatActivity {

	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCheckerCallback licenseCallback;

	private LicenseChecker licenseChecker;

	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler();

		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		licenseCallback = new LicenseCallbackImpl(this);

		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(
				this, new AESObfuscator(salt, getPackageName(), deviceId)),
				"YOUR_BASE64_PUBLIC_KEY");

	}

	protected void checkLicense() {
		licenseChecker.checkAccess(licenseCallback);
	}

	private void displayMessage(final String message) {

	}

	void handleLicenseResult(final boolean allow) {
		// The Handler was created in onCreate, so the LicenseResultRunnable runs on that thread
		// and not on the thread that delivered the result.
		uiHandler.post(new LicenseResultRunnable(this, allow));
	}

	protected void onLicenseAllowed() {

	}

	protected void onLicenseDenied() {

	}

	protected Dialog createUnlicensedDialog() {
		// setCancelable(false) stops back or an outside tap from closing the dialog, so the quit
		// button is its only action.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(R.string.unlicensed_dialog_body)
				.setNegativeButton(R.string.quit_button,
						new QuitButtonListener(this)).setCancelable(false)
				.create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This releases the checker's connection to the licensing service when the activity goes
		// away.
		licenseChecker.onDestroy();
	}

}
