// Stand-in for Crashlytics Answers (analytics kit of a service SDK, not on Maven Central): does nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
