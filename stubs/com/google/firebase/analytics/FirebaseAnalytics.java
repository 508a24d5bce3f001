// Stand-in for Firebase Analytics (an analytics service, not on Maven Central): sends nothing,
// only keeps what the app sets.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Does nothing: no event leaves the device. */
    public void logEvent(String name, Bundle params) {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** What the app last set (true until it sets something). */
    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
