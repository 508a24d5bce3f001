/*
 * Drives the app's entry gates under Robolectric and checks that each one lets the user through.
 * Most tests open a screen on a generated clip and check two things: that it finishes and forwards
 * the same VIEW intent to a gate screen (permission request or codec loader), and that the gate
 * later forwards back so the first screen stays open. Other tests cover the storage messages, the
 * licence dialog on the third launch, and settings being read again when the application restarts.
 * setUp mounts storage, registers the clip's folder and loads the codecs, but it does not grant
 * storage, so each test that needs the permission grants it itself.
 */
package com.torvino.gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoChooser;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.activity.InitActivity;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.permissions.PermissionsRequestActivity;
import com.torvino.testing.Screens;
import com.torvino.testing.TestMedia;
import com.torvino.ui.PreferencesFragment;
import com.torvino.ui.PreferencesHoneycomb;
import com.torvino.ui.VidTrimApplication;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** One test per gate every screen passes. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private static File video;

    @Before
    public void setUp() throws Exception {
        // The clip is encoded only while the static field is null, so later tests in the same
        // class loader reuse one file instead of writing it again.
        if (video == null) {
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("gates").toFile(), "clip.mp4"), 1, 160, 120, false);
        }
        // This is set before every test because the storage test switches it to unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMedia.registerMediaStore(video.getParentFile(), null);
        // Codecs are loaded up front, so only the first-launch test, which clears the loader's
        // flag, is sent to InitActivity.
        assertTrue(FFmpegLoader.load());
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs the activity through create, start and resume; idling the main looper then
        // runs posted work, so any redirect has already been started when this returns.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * This is an explicit intent for VideoDetails with the clip's file URI, the shape every gate
     * must pass on unchanged.
     */
    private static Intent view() {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(video), RuntimeEnvironment.getApplication(), VideoDetails.class);
    }

    /** Asserts that a finished and started the screen c with the video as data; returns that intent. */
    private static Intent handedTo(Activity a, Class<?> c) {
        assertTrue(a.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call on
        // the same activity sees the next one or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), next.getData());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next;
    }

    @Test
    public void missingPermissionGoesThroughRequestScreenAndBack() {
        // setUp never grants storage, so VideoDetails lacks WRITE_EXTERNAL_STORAGE and must
        // forward to the request screen.
        Intent request = handedTo(start(VideoDetails.class, view()), PermissionsRequestActivity.class);
        PermissionsRequestActivity p = start(PermissionsRequestActivity.class, request);
        p.findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Storage is granted before the result is delivered so that the reopened VideoDetails
        // passes its permission check.
        TestMedia.grantStorage();
        // The callback is called directly because Robolectric only records the permission request
        // and never answers it.
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The intent handed back must reopen VideoDetails without another redirect, which is why
        // the screen must not be finishing.
        assertFalse(start(VideoDetails.class, handedTo(p, VideoDetails.class)).isFinishing());
    }

    @Test
    public void firstLaunchGoesThroughInitActivityAndBack() throws Exception {
        TestMedia.grantStorage();
        // The private static field is read by name, so renaming it in FFmpegLoader makes this
        // throw NoSuchFieldException; null is passed as the target because the field is static.
        Field loaded = FFmpegLoader.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false); // as in a new process
        Intent init = handedTo(start(VideoDetails.class, view()), InitActivity.class);
        // The extras tell InitActivity which screen to return to and which icon to show.
        assertEquals(VideoDetails.class.getName(), init.getStringExtra("className"));
        assertEquals(R.drawable.ic_launcher_high, init.getIntExtra("iconResource", 0));
        InitActivity loading = start(InitActivity.class, init);
        Screens.waitFor(loading::isFinishing); // it loads the codecs on its own thread
        Intent back = handedTo(loading, VideoDetails.class);
        assertTrue(FFmpegLoader.isLoaded());
        // The returning intent carries this flag; VideoDetails must accept it and stay open.
        assertTrue(back.getBooleanExtra("fromTorvinoInitActivity", false));
        assertFalse(start(VideoDetails.class, back).isFinishing());
    }

    @Test
    public void storageWithoutSpaceShowsStorageLowDialogAndUnmountedStorageTheChoosersMessage() throws Exception {
        TestMedia.grantStorage();
        // With storage unmounted and the media store registration given nulls, the chooser must
        // show its message, not the storageLow dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TestMedia.registerMediaStore(null, null);
        VideoChooser c = start(VideoChooser.class, new Intent(Intent.ACTION_MAIN));
        assertNull(c.getSupportFragmentManager().findFragmentByTag("storageLow"));
        // The empty view appears only after work that posts back to the main looper. The loop
        // therefore sleeps and idles up to 200 times at 20 ms, about 4 seconds, and the assertion
        // below reports it if the view never shows.
        for (int i = 0; i < 200 && c.findViewById(R.id.emptyView).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(c.getString(R.string.storage_not_mounted),
                ((TextView) c.findViewById(R.id.emptyTextView)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(video.getParentFile(), "missing").toPath()); // no usable space
        // With storage mounted but no usable space, VideoDetails shows the dialog tagged
        // storageLow during its start.
        VideoDetails a = start(VideoDetails.class, view());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("storageLow")).getDialog();
        assertTrue(dialog.isShowing());
        // Confirming the low-storage dialog must close the screen, not just the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyThirdRefusedLicenceShowsUnlicensedDialog() {
        TestMedia.grantStorage();
        // The state behind the licence check persists across activity instances within the test.
        // The first two launches therefore show no dialog, and the third shows it.
        for (int i = 1; i <= 3; i++) {
            VideoChooser a = start(VideoChooser.class, new Intent(Intent.ACTION_MAIN));
            DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("licenseCheckFailed");
            if (i < 3) {
                assertNull(d);
            } else {
                ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Confirming the unlicensed dialog leaves the chooser open.
                assertFalse(a.isFinishing());
            }
        }
    }

    @Test
    public void settingsChangeIsReadOnNextStart() {
        VidTrimApplication app = (VidTrimApplication) RuntimeEnvironment.getApplication();
        // Analytics collection starts out enabled.
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        PreferencesHoneycomb s = start(PreferencesHoneycomb.class, new Intent());
        // Clicking the first header attaches PreferencesFragment; the looper is idled so that
        // fragment transaction runs before the fragment is fetched.
        s.onHeaderClick((PreferenceActivity.Header) s.getListAdapter().getItem(0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesFragment f = (PreferencesFragment) s.getFragmentManager().getFragments().get(0);
        ((CheckBoxPreference) f.findPreference("analytics.enable")).setChecked(false);
        app.onCreate();
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        // After the restart, Fabric holds a single kit.
        assertEquals(1, Fabric.getKits().size());
        assertTrue(Fabric.getKits().get(0) instanceof CrashlyticsCore);
    }
}
