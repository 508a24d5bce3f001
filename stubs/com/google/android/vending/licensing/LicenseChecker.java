// Stand-in for the Android licence verification library's (LVL) LicenseChecker. The licence
// server cannot be reached from here, so every check refuses: licence checks stay in force.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Always answers dontAllow(Policy.NOT_LICENSED), on the calling thread. */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
