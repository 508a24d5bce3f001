/*
 * Opens the video details screen under Robolectric on a generated clip and checks the metadata it
 * shows, the dialog shown for an audio-only file, renaming, and what each item in its tool row
 * opens. Every test grants storage, registers the clip's folder as media and requires the ffmpeg
 * load to succeed before building the activity through open. The details fill in asynchronously,
 * so tests wait on the shown text or idle the main looper before checking.
 */
package com.torvino.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torvino.testing.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoEffects;
import com.torvino.VidTrimPro.VideoFrameGrabber;
import com.torvino.VidTrimPro.VideoMerger;
import com.torvino.VidTrimPro.VideoPlayer;
import com.torvino.VidTrimPro.VideoRotate;
import com.torvino.VidTrimPro.VideoTranscoder;
import com.torvino.VidTrimPro.VideoTrimmer;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailsTest {
    /**
     * Static, so the clip is made by the first setUp and reused by later tests while the field
     * keeps it.
     */
    private static File video;
    private File dir;

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            // A 2 s 320x240 clip; the metadata test expects these values and an aac audio stream
            // from it.
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("details").toFile(), "clip.mp4"), 2, 320, 240, true);
        }
        dir = video.getParentFile();
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(dir, null);
        assertTrue(FFmpegLoader.load());
    }

    static VideoDetails open(File file) {
        // A view intent with a file URI, aimed directly at the details screen, as another screen
        // would send it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), VideoDetails.class);
        return Robolectric.buildActivity(VideoDetails.class, intent).setup().get();
    }

    private static String text(VideoDetails a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMetadataOfRealVideo() throws Exception {
        VideoDetails a = open(video);
        // Metadata arrives after the screen is set up; an empty duration means it has not loaded
        // yet.
        waitFor(() -> text(a, R.id.duration).length() > 0);
        assertEquals("clip.mp4", text(a, R.id.fileName));
        assertEquals("clip", a.getSupportActionBar().getTitle().toString());
        assertEquals("0:02", text(a, R.id.duration));
        assertEquals("320x240", text(a, R.id.pictureSize));
        assertEquals("mpeg4", text(a, R.id.videoCodec));
        assertEquals("aac", text(a, R.id.audioCodec));
        // The frame-rate text is also the failure message, so a mismatch shows what was displayed.
        assertTrue(text(a, R.id.frameRate), text(a, R.id.frameRate).startsWith("25"));
    }

    @Test
    public void nonVideoShowsNotSupportedDialog() throws Exception {
        // An audio-only file must lead to the notSupportedDialog fragment being shown.
        VideoDetails a = open(TestMedia.makeMp3(new File(dir, "tone.mp3"), 1));
        FragmentManager fm = a.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("notSupportedDialog") != null);
        assertTrue(((DialogFragment) fm.findFragmentByTag("notSupportedDialog")).getDialog().isShowing());
    }

    @Test
    public void renameUpdatesNameAndTitle() throws Exception {
        // Works on a copy so renaming leaves the shared clip in place for the other tests.
        File copy = new File(dir, "copy.mp4");
        Files.copy(video.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        VideoDetails a = open(copy);
        ((LinearLayout) a.findViewById(R.id.toolbarLayout)).getChildAt(8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the dialog fragment commit so it can be found by tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("detailsRenameDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.newVideoName)).setText("holiday.mp4");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "holiday.mp4").exists());
        assertEquals("holiday.mp4", text(a, R.id.fileName));
        // Both the file-name field and the action bar title must follow the new name, the title
        // without its extension.
        assertEquals("holiday", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void toolItemsOpenTheirScreens() throws Exception {
        // Indexed by tool position; position 3 is null because it shows a dialog rather than
        // starting a screen, and is checked at the end.
        Class<?>[] screens = {VideoTrimmer.class, VideoTranscoder.class, VideoMerger.class, null,
                VideoFrameGrabber.class, VideoEffects.class, VideoRotate.class};
        VideoDetails a = open(video);
        LinearLayout tools = (LinearLayout) a.findViewById(R.id.toolbarLayout);
        assertEquals(10, tools.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) {
                continue;
            }
            tools.getChildAt(i).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each started screen receives the clip's canonical path as its data.
            assertEquals(video.getCanonicalPath(), started.getData().getPath());
        }
        // Child 7 shares: the started intent wraps an ACTION_SEND intent in EXTRA_INTENT.
        tools.getChildAt(7).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).clickMenuItem(R.id.menu_play);
        assertEquals(VideoPlayer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Children 3, 8 and 9 open dialogs; after idling, the fragments tagged in that order must
        // exist.
        tools.getChildAt(3).performClick();
        tools.getChildAt(8).performClick();
        tools.getChildAt(9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[]{"exportMp3ConfirmDialog", "detailsRenameDialog", "detailsDeleteDialog"}) {
            assertNotNull(tag, a.getSupportFragmentManager().findFragmentByTag(tag));
        }
    }
}
