// Stand-in for the Android licence verification library's (LVL) Policy: needs a licence server,
// not on Maven Central. Only the reasons the app reads.
package com.google.android.vending.licensing;

/** Reasons handed to a LicenseCheckerCallback. */
public interface Policy {
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;
}
