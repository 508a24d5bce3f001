/*
 * Drives the video chooser screen under Robolectric against two generated clips in a temporary
 * folder, checking listing, sort order, thumbnails, view mode, navigation and the long-press
 * action menu. Each test builds the folder, then open grants storage, registers the folder as
 * media, loads ffmpeg and starts the activity. Listing and thumbnails arrive after posts from
 * other threads, so checks go through waitFor, which alternates idling the main looper with real
 * sleeps before the assertion runs. Sort settings are changed through the menu, through the sort
 * dialog and by writing the shared preferences directly.
 */
package com.torvino.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoChooser;
import com.torvino.VidTrimPro.VideoChooserFragment;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoTrimmer;
import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.testing.TestMedia;
import com.torvino.ui.PreferencesHoneycomb;
import com.torvino.utils.Video;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoChooserTest {
    /**
     * The two possible orders of the grid titles; which one is expected depends on the sort key
     * and direction.
     */
    private static final List<String> AB = List.of("alpha", "beta");
    private static final List<String> BA = List.of("beta", "alpha");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private VideoChooser activity;
    private GridView grid;

    /** alpha: older, longer and larger than beta. */
    private File videos() throws Exception {
        File dir = tmp.newFolder("videos");
        File alpha = TestMedia.makeVideo(new File(dir, "alpha.mp4"), 4, 320, 240, false);
        File beta = TestMedia.makeVideo(new File(dir, "beta.mp4"), 2, 160, 120, false);
        // Makes alpha 100 s older than beta, so the date sorts put them in a fixed order whichever
        // file was written first.
        alpha.setLastModified(beta.lastModified() - 100_000);
        return dir;
    }

    /**
     * Storage permission, media registration and the ffmpeg load come before the activity is
     * built, so they are in place when the screen first queries for videos. Calling this again
     * replaces activity and grid with a fresh screen.
     */
    private void open(File dir) {
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(dir, null);
        FFmpegLoader.load();
        activity = Robolectric.buildActivity(VideoChooser.class).setup().get();
        grid = activity.findViewById(R.id.chooserContentView);
    }

    /** Lets the loader and thumbnail threads post to the main looper until done (or ~8 s). */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 400 rounds without failing; the caller's own assertion reports the
        // failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads only the child views the grid has laid out, which covers both items in these small
        // lists.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.videoTitle)).getText().toString());
        }
        return titles;
    }

    private Bitmap thumbnail(int i) {
        Video video = grid.getChildAt(i).findViewById(R.id.videoThumbnail);
        // Null until a thumbnail has been set, which the waits poll for.
        return video.getDrawable() == null ? null : ((BitmapDrawable) video.getDrawable()).getBitmap();
    }

    private void assertThumbnails() throws InterruptedException {
        waitFor(() -> grid.getChildCount() == 2 && thumbnail(0) != null && thumbnail(1) != null);
        for (int i = 0; i < 2; i++) {
            Bitmap b = thumbnail(i);
            // Both clips are 4:3 (320x240 and 160x120), so each thumbnail must keep that ratio
            // within 0.05.
            assertEquals(4.0 / 3, (double) b.getWidth() / b.getHeight(), 0.05);
            // Two points in the same row, at 1/8 and 7/8 of the width, must differ, so a blank
            // single-colour image fails.
            assertNotEquals(b.getPixel(b.getWidth() / 8, b.getHeight() / 4), b.getPixel(b.getWidth() * 7 / 8, b.getHeight() / 4));
        }
    }

    private void assertOrder(List<String> expected) throws InterruptedException {
        // The equality check follows the wait so a timeout reports the titles actually shown.
        waitFor(() -> titles().equals(expected));
        assertEquals(expected, titles());
    }

    private AlertDialog dialog() {
        // Idles first so the dialog posted by the click is created and shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ActionMode longPress(int position) throws Exception {
        // Calls the long-click listener directly, then reads the fragment's private actionMode
        // field by reflection to get the mode it started.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        Field field = VideoChooserFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.video_chooser_fragment));
    }

    @Test
    public void listsSortsShowsAndOpensVideos() throws Exception {
        File dir = videos();
        open(dir);
        assertOrder(AB);
        assertThumbnails();

        // sort by size through the dialog, then each item in both directions
        shadowOf(activity).clickMenuItem(R.id.menu_sort_order);
        AlertDialog sort = dialog();
        // Selects list position 2, the size item, and confirms; beta is smaller, so ascending
        // order puts it first.
        sort.getListView().performItemClick(null, 2, 2);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOrder(BA);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Items 0 and 1 sort ascending as alpha, beta; items 2 and 3 as beta, alpha. The reverse
        // values for each item are ordered so every write flips the expected list: item 0 false
        // gives AB, true gives BA; item 2 true gives AB, false gives BA. A write with no visible
        // change would let assertOrder pass before the screen reacted. The loop ends on item 3,
        // not reversed, showing BA.
        for (int item = 0; item < 4; item++) {
            boolean ascendingIsAB = item < 2;
            for (boolean reverse : ascendingIsAB ? new boolean[]{false, true} : new boolean[]{true, false}) {
                // commit writes synchronously; nothing else is clicked, so the screen must re-sort
                // on the stored preference change by itself.
                prefs.edit().putString("ui.sort.order", String.valueOf(item)).putBoolean("ui.sort.reverse", reverse).commit();
                assertOrder(ascendingIsAB != reverse ? AB : BA);
            }
        }

        // the reverse item turns the order and its tick at once
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Starting from BA, one click must both tick the item and give AB; a second click restores
        // BA.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_reverse);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.menu_sort_reverse).isChecked());
        assertOrder(AB);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_reverse);
        assertOrder(BA);

        // Switching the view mode keeps the order and must rebuild the thumbnails, and each row
        // then shows duration and size.
        shadowOf(activity).clickMenuItem(R.id.menu_view_mode);
        assertOrder(BA);
        assertThumbnails();
        View row = grid.getChildAt(0);
        // Row 0 is beta, the 2 s clip.
        assertEquals("0:02", ((TextView) row.findViewById(R.id.videoDuration)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.videoSize)).getText().toString().endsWith("KB"));

        // Tapping beta must start the details screen with the clip's file path as its data.
        grid.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(dir, "beta.mp4").getPath(), next.getData().getPath());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(PreferencesHoneycomb.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(dialog().isShowing());

        // A fresh screen on a folder without videos must show the empty view with its message and
        // no grid items.
        open(tmp.newFolder("empty"));
        waitFor(() -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(activity.getString(R.string.no_videos_found),
                ((TextView) activity.findViewById(R.id.emptyTextView)).getText().toString());
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void actionMenuRenamesAndDeletes() throws Exception {
        File dir = videos();
        open(dir);
        assertOrder(AB);

        // Position 1 is beta; the mode's title is the name without extension and its subtitle is
        // the folder.
        ActionMode mode = longPress(1);
        assertEquals("beta", mode.getTitle());
        assertEquals(dir.getPath(), mode.getSubtitle());
        mode.getMenu().performIdentifierAction(R.id.menu_rename, 0);
        AlertDialog rename = dialog();
        EditText name = rename.findViewById(R.id.newVideoName);
        assertEquals("beta.mp4", name.getText().toString());
        // Typed without an extension; the rename must still produce gamma.mp4, which the file
        // checks below confirm.
        name.setText("gamma");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOrder(List.of("alpha", "gamma"));
        assertTrue(new File(dir, "gamma.mp4").isFile());
        assertFalse(new File(dir, "beta.mp4").exists());

        longPress(0).getMenu().performIdentifierAction(R.id.menu_rename, 0);
        rename = dialog();
        ((EditText) rename.findViewById(R.id.newVideoName)).setText("gamma.mp4");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.could_not_rename_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(new File(dir, "alpha.mp4").isFile());

        // a running export blocks the gated items
        EventBus.getDefault().postSticky(new PlaybackEvents.OngoingOperationEvent(1));
        longPress(0).getMenu().performIdentifierAction(R.id.menu_trim, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        EventBus.getDefault().removeAllStickyEvents();
        longPress(0).getMenu().performIdentifierAction(R.id.menu_trim, 0);
        assertEquals(VideoTrimmer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        longPress(0).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Confirming the delete dialog removes alpha from both the grid and the disk, leaving
        // gamma alone.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOrder(List.of("gamma"));
        assertFalse(new File(dir, "alpha.mp4").exists());
    }
}
