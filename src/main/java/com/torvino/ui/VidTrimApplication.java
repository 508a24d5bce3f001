/*
 * Sets up process-wide state when the app starts. It loads the AsyncTask class and, on old
 * platforms, clears the permanent-menu-key flag. It then creates a shared TimedCache exposed
 * through getCache, runs AppSetup and configures analytics from saved preferences.
 */
package com.torvino.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.torvino.cache.TimedCache;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;

public class VidTrimApplication extends Application {

    private TimedCache cache;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Loading the class here runs its static setup during application start; any failure
            // is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        // Below KITKAT, setting the private sHasPermanentMenuKey flag to false through reflection
        // makes the action bar show its overflow menu even on devices with a menu key. Any
        // reflection error leaves the default.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class
                        .getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        // Initialize things
        cache = new TimedCache(this, 2 * 3600L); // 2 hours

        AppSetup.init(this);
        initAnalytics();
    }

    /**
     * Returns the cache created in onCreate, which lives as long as the application.
     */
    public TimedCache getCache() {
        return cache;
    }

    private void initAnalytics() {
        // Both preferences default to true, so without saved choices analytics and crash reports
        // are enabled.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseAnalytics.getInstance(getApplicationContext())
                .setAnalyticsCollectionEnabled(pref.getBoolean("analytics.enable", true));

        // The four branches cover every combination of the two flags. Analytics alone starts
        // Answers, crash reports alone start CrashlyticsCore, both start both kits, and neither
        // starts Fabric with no kits.
        if (pref.getBoolean("analytics.enable", true) &&
                !pref.getBoolean("crashreports.enable", true)) {
            Fabric.with(this, new Answers());
        } else if (!pref.getBoolean("analytics.enable", true) &&
                pref.getBoolean("crashreports.enable", true)) {
            Fabric.with(this,
                    new CrashlyticsCore());

        } else if (pref.getBoolean("analytics.enable", true) &&
                pref.getBoolean("crashreports.enable", true)) {
            Fabric.with(this,
                    new CrashlyticsCore(),
                    new Answers());
        } else {
            Fabric.with(this);
        }

    }
}
