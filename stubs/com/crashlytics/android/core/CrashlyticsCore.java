// Stand-in for CrashlyticsCore (crash-report kit of a service SDK, not on Maven Central): does nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
}
