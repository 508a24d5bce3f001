/*
 * Checks MP3 extraction from two screens. The details toolbar exports the whole clip, and the
 * trimmer exports only its selected range. export() confirms the exportMp3ConfirmDialog,
 * optionally typing a title first, and expects the host to finish. Because no player is available
 * it also expects a toast and no follow-up screen. It then reads the MP3 from the public Music
 * directory and checks its codec.
 */
package com.torvino.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoTrimmer;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.Exports;
import com.torvino.testing.TestMedia;
import com.torvino.trim.TrimTest;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Mp3ExportTest {
    private File video;

    @Before
    public void setUp() throws Exception {
        TestMedia.grantStorage();
        assertTrue(FFmpegLoader.load());
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The default MP3 name is built from this file name, hence clip.mp4.mp3 below.
        video = TestMedia.makeVideo(new File(folder, "clip.mp4"), 6, 320, 240, true);
        TestMedia.registerMediaStore(folder, null);
    }

    /** Confirms the MP3 dialog under the title, runs the export and returns the MP3's info. */
    private VideoInfo export(FragmentActivity host, String title, String expectedName) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("exportMp3ConfirmDialog");
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        // A null title leaves the dialog's default, which the source file name decides.
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.titleEditText)).setText(title);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());

        // No activity follows the export, because nothing can play the audio; the toast checked
        // next reports that instead.
        assertNull(Exports.finish(shadowOf(host).getNextStartedActivity()));
        assertEquals(host.getString(R.string.no_audio_player), ShadowToast.getTextOfLatestToast());
        // The MP3 is named after the typed title plus .mp3, or the source file name plus .mp3 when
        // no title was typed.
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), expectedName);
        VideoInfo info = TestMedia.info(mp3.getPath());
        assertEquals("mp3", info.getAudioCodec());
        return info;
    }

    @Test
    public void exportsWholeVideoFromDetailsAndRangeFromTrimmer() throws Exception {
        Activity details = Robolectric.buildActivity(VideoDetails.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(video),
                RuntimeEnvironment.getApplication(), VideoDetails.class)).setup().get();
        ((LinearLayout) details.findViewById(R.id.toolbarLayout)).getChildAt(3).performClick();
        // The 6-second clip must come out at 6000 ms, within 150 ms.
        assertEquals(6000, export((FragmentActivity) details, null, "clip.mp4.mp3").getDuration(), 150);

        VideoTrimmer trimmer = TrimTest.openTrimmer(video, 1000, 4000);
        shadowOf(trimmer).clickMenuItem(R.id.menu_extract_mp3);
        // The selected range of 1000–4000 ms gives 3000 ms of audio.
        assertEquals(3000, export(trimmer, "song", "song.mp3").getDuration(), 150);
    }
}
