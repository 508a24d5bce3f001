package com.torvino.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.VideoView;

import com.torvino.VidTrimPro.ProgressActivity;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoTrimmer;
import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.testing.Exports;
import com.torvino.testing.TestMedia;
import com.torvino.ui.dialogs.CantPlayVideoDialog;
import com.torvino.utils.TrimListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private File video;

    @Before
    public void setUp() throws Exception {
        TestMedia.grantStorage();
        assertTrue(FFmpegLoader.load());
        // trimsOriginalInPlace expects this folder to hold only the clip once the trim is done.
        folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        video = TestMedia.makeVideo(new File(folder, "clip.mp4"), 10, 320, 240, true);
        // No audio folder: only videos are served.
        TestMedia.registerMediaStore(folder, null);
    }

    /** Opens the trimmer as MediaActions does, lets its player prepare and drags the handles. */
    public static VideoTrimmer openTrimmer(File video, int start, int end) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + video.getPath()),
                RuntimeEnvironment.getApplication(), VideoTrimmer.class);
        // setup() takes the activity through create, start and resume, so it has already handed a
        // path to its VideoView.
        VideoTrimmer trimmer = Robolectric.buildActivity(VideoTrimmer.class, intent).setup().get();
        VideoView view = (VideoView) trimmer.findViewById(R.id.videoView);
        String path = shadowOf(view).getVideoPath();
        // ShadowMediaPlayer only prepares a data source it has media info for: here 10000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        shadowOf(view).setDuration(10000);
        // Robolectric's VideoView does not create a player, so a separate MediaPlayer is prepared
        // and hands itself to the view's on-prepared listener, just as a real view's player would.
        // The idle() call delivers that callback.
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(shadowOf(view).getOnPreparedListener());
        player.setDataSource(path);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the trimmer view's private field named listener by reflection, so renaming that
        // field breaks every test here.
        TrimListener listener = ReflectionHelpers.getField(trimmer.findViewById(R.id.trimmerView), "listener");
        // Positions are in ms on the same scale as the 10000 ms duration, and true marks them as
        // user moves. For example, 2000 to 5000 selects 3000 ms.
        listener.onStartChanged(start, true);
        listener.onEndChanged(end, true);
        return trimmer;
    }

    private AlertDialog chooseTrim(VideoTrimmer trimmer, String tag) {
        // The menu action shows a dialog fragment whose tag names the case. Idling commits the
        // fragment transaction before the lookup.
        shadowOf(trimmer).clickMenuItem(R.id.menu_trim);
        shadowOf(Looper.getMainLooper()).idle();
        // A missing fragment fails the test with its tag as the message.
        DialogFragment choice = (DialogFragment) trimmer.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, choice);
        return (AlertDialog) choice.getDialog();
    }

    private Intent progressIntent(VideoTrimmer trimmer) {
        Intent progress = shadowOf(trimmer).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        return progress;
    }

    @Test
    public void savesSelectionAsNewClipThatOpensInDetails() throws Exception {
        VideoTrimmer trimmer = openTrimmer(video, 2000, 5000);
        // List position 1 is the save-as-new-clip choice. No view is passed, since only the
        // position and id are used.
        chooseTrim(trimmer, "trimChoiceDialog").getListView().performItemClick(null, 1, 1);
        Intent next = Exports.finish(progressIntent(trimmer));

        assertTrue(trimmer.isFinishing());
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        String output = next.getData().getPath();
        // The new clip gets a name of its own but lands in the source's folder. It is 3000 ms long
        // (within 150), the source keeps its 10000 ms, and the new path is handed to the media
        // scanner.
        assertFalse(output.equals(video.getPath()));
        assertEquals(folder.getPath(), new File(output).getParent());
        assertEquals(3000, TestMedia.info(output).getDuration(), 150);
        assertEquals(10000, TestMedia.info(video.getPath()).getDuration(), 150);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output));
    }

    @Test
    public void trimsOriginalInPlace() throws Exception {
        VideoTrimmer trimmer = openTrimmer(video, 2000, 5000);
        // Position 0 is the replace choice, which asks for confirmation first.
        chooseTrim(trimmer, "trimChoiceDialog").getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) trimmer.getSupportFragmentManager().findFragmentByTag("trimConfirmDialog");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = Exports.finish(progressIntent(trimmer));

        // In place: the result opens the same path, the file is now 3 s long, and no second file
        // is left in the folder.
        assertEquals(video.getPath(), next.getData().getPath());
        assertEquals(3000, TestMedia.info(video.getPath()).getDuration(), 150);
        assertEquals(1, folder.list().length);
    }

    @Test
    public void wholeVideoSelectionOnlyWarns() throws Exception {
        // A selection that covers the whole 0 to 10000 ms is not trimmed.
        VideoTrimmer trimmer = openTrimmer(video, 0, 10000);
        assertNotNull(chooseTrim(trimmer, "trimSelectionWarningDialog"));
        // Only the warning appears; no export is started.
        assertEquals(null, shadowOf(trimmer).getNextStartedActivity());
    }

    @Test
    public void secondTrimWhileOneRunsIsBlocked() throws Exception {
        // A sticky status of 1 marks an operation as running, while Exports.finish treats 0 as
        // finished. EventBus's default instance is process-wide, so the finally block must reset
        // it to 0, or later tests would see an operation still running.
        EventBus.getDefault().postSticky(new PlaybackEvents.OngoingOperationEvent(1));
        try {
            VideoDetails details = Robolectric.buildActivity(VideoDetails.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(video), app, VideoDetails.class)).setup().get();
            ((android.widget.LinearLayout) details.findViewById(R.id.toolbarLayout)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The test expects only the options dialog to show while the details screen stays
            // open.
            assertNotNull(details.getSupportFragmentManager().findFragmentByTag("exportOptionsDialog"));
            assertFalse(details.isFinishing());
        } finally {
            EventBus.getDefault().postSticky(new PlaybackEvents.OngoingOperationEvent(0));
        }
    }

    @Test
    public void unplayableVideoKeepsItsDialogThroughARotation() {
        ActivityController<VideoTrimmer> controller = Robolectric.buildActivity(VideoTrimmer.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://media/external/video/media/999"), app, VideoTrimmer.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity as a rotation does; the fragment manager
        // restores its dialogs.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CantPlayVideoDialog));
        // Destroyed here, since this controller is not tracked by any rule.
        controller.pause().stop().destroy();
    }
}
