// Stand-in for the Android licence verification library's (LVL) LicenseCheckerCallback.
package com.google.android.vending.licensing;

/** Told the result of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
