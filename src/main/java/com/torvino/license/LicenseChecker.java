package com.torvino.license;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * The older screens' licence check over the LVL: isLicensed() is true only when the licence
 * server allows access.
 */
public class LicenseChecker {

    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private final com.google.android.vending.licensing.LicenseChecker checker;

    /**
     * Written only by the callbacks in isLicensed: true on allow, and false on dontAllow or an
     * application error.
     */
    private boolean licensed;

    public LicenseChecker(Application application, Activity activity) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        checker = new com.google.android.vending.licensing.LicenseChecker(application,
                new ServerManagedPolicy(application,
                        new AESObfuscator(salt, activity.getPackageName(), deviceId)),
                "YOUR_BASE64_PUBLIC_KEY");
    }

    public boolean isLicensed() {
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                licensed = true;
            }

            @Override
            public void dontAllow(int reason) {
                licensed = false;
            }

            @Override
            public void applicationError(int errorCode) {
                licensed = false;
            }
        });
        checker.onDestroy();
        // Returns the field's value at the time checkAccess and onDestroy have returned.
        return licensed;
    }
}
