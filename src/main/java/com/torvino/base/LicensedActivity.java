/*
 * Base activity that runs a Play licensing check on demand and handles the result on the main
 * thread. onCreate builds the checker and the callback. A subclass calls startLicenseCheck; the
 * callback posts to a Handler, and handleLicenseResult calls onLicensePassed or onLicenseFailed.
 * Both hooks log a Firebase Analytics event and can be overridden. Failures are counted in shared
 * preferences, so the unlicensed dialog appears only on some of them.
 */
package com.torvino.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvino.ffmpeg.R;
import com.torvino.ui.dialogs.UnlicensedDialog;

import java.util.Locale;

@SuppressLint("Registered")
public class LicensedActivity extends BaseActivity {
    /**
     * Created in onCreate on the main thread, so results posted through it run there even when the
     * library calls back on another thread.
     */
    private Handler handler;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    private FirebaseAnalytics analytics;

    // Salt used to obfuscate the saved license preferences; replace with the app's own random bytes
    private static final byte[] obfuscationKey = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        handler = new Handler();

        // The device's ANDROID_ID; together with the package name and the salt, it keys the AES
        // cipher that the policy applies to its stored license data.
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Construct the LicenseCheckerCallback. The library calls this when done.
        licenseCallback = new LicenseCallback();

        // Construct the LicenseChecker with a policy.
        licenseChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(obfuscationKey, getPackageName(), deviceId)),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

    }

    protected void startLicenseCheck() {
        // Must only be called after onCreate, because the checker and callback are null until
        // then.
        licenseChecker.checkAccess(licenseCallback);
    }

    private void postLicenseResult(final boolean success) {
        // Moves the result from the callback thread to the main thread before any UI, such as the
        // dialog, is touched.
        handler.post(() -> handleLicenseResult(success));
    }

    private void handleLicenseResult(boolean success) {

        if (success) {
            onLicensePassed();
        } else {
            onLicenseFailed();
        }
    }

    // Returns true on every third failed check and resets the counter then
    private boolean shouldShowFailureDialog() {

        // The counter lives in the preferences file named after the package, under a fixed key.
        final SharedPreferences sharedPreferences = getSharedPreferences(
              getPackageName(), Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        String licenseCheckFailed = "Zbro1vSakd12lxwF95";
        int licenseCheckFailueCount = sharedPreferences.getInt(licenseCheckFailed, 0);

        boolean showFaliureDialog = false;

        // Worked example: a stored 0 becomes 1, then 2, on the next two failures, and each is
        // saved. The third failure makes 3, and 3 % 3 == 0, so 0 is stored and true is returned.
        licenseCheckFailueCount++;
        if (licenseCheckFailueCount % 3 == 0) {
            editor.putInt(licenseCheckFailed, 0);
            editor.apply();
            showFaliureDialog = true;
        } else {
            editor.putInt(licenseCheckFailed, licenseCheckFailueCount);
            editor.apply();
        }

        return showFaliureDialog;
    }

    protected void onLicenseFailed() {
        // Logged on every failure, whether or not the dialog is shown.
        analytics.logEvent("vidtrim_license_check_failed", null);

      if (shouldShowFailureDialog()) {
            final UnlicensedDialog unlicensedDialog = new UnlicensedDialog();
            unlicensedDialog.show(getSupportFragmentManager(), "licenseCheckFailed");
        }
    }

    protected void onLicensePassed() {
        analytics.logEvent("vidtrim_license_check_passed", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the checker release its connection to the licensing service when the activity goes
        // away.
        licenseChecker.onDestroy();
    }

    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow(final int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            postLicenseResult(true);
        }

        @Override
        public void dontAllow(final int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Only a NOT_LICENSED reason is posted as a failure; other reasons post nothing, so
            // neither hook runs.
            if (policyReason == Policy.NOT_LICENSED) {
                postLicenseResult(false);
            }
        }

        @Override
        public void applicationError(final int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Formats the error code into the application_error string with the English locale, so
            // the digits are not localized.
            String result = String.format(Locale.ENGLISH, getString(R.string.application_error), errorCode);

            onRenamed(result);
            dontAllow(Policy.RETRY);
        }
    }
    private void onRenamed(String result) {

    }
}
