package com.torvino.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvino.VidTrimPro.ProgressActivity;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoTranscoder;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.Exports;
import com.torvino.testing.Screens;
import com.torvino.testing.TestMedia;
import com.torvino.ui.AudioPicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {
    private static File video;
    private static File mp3;
    @Rule public final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            File dir = Files.createTempDirectory("transcode").toFile();
            video = TestMedia.makeVideo(new File(dir, "videos/clip.mp4"), 3, 320, 240, true);
            mp3 = TestMedia.makeMp3(new File(dir, "music/tone.mp3"), 1);
        }
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(video.getParentFile(), mp3.getParentFile());
        assertTrue(FFmpegLoader.load());
    }


    /** Opens the screen as MediaActions does and waits for the video's info line. */
    private VideoTranscoder open() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + video.getPath()),
                RuntimeEnvironment.getApplication(), VideoTranscoder.class);
        VideoTranscoder a = screens.open(VideoTranscoder.class, intent);
        for (int i = 0; i < 200 && ((TextView) a.findViewById(R.id.videoDuration)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) a.findViewById(R.id.videoDuration)).getText().toString().startsWith("0:03 | "));
        return a;
    }

    /** Transcodes at the smallest size, runs the progress screen, opens the result; returns its info. */
    private VideoInfo transcode(VideoTranscoder a) throws Exception {
        ((Spinner) a.findViewById(R.id.videoFrameSize)).setSelection(0);
        shadowOf(a).clickMenuItem(R.id.menu_transcode);
        assertTrue(a.isFinishing());
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        Intent next = Exports.finish(progress);
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertFalse(screens.open(VideoDetails.class, next).isFinishing());
        File out = new File(next.getData().getPath());
        assertEquals(video.getCanonicalFile().getParentFile(), out.getParentFile());
        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(decoder.open(out.getPath()));
        VideoInfo info = new VideoInfo();
        decoder.readInfo(info);
        decoder.close();
        assertEquals(144, info.getHeight());
        return info;
    }

    @Test
    public void smallestSizeWithoutAudio() throws Exception {
        VideoTranscoder a = open();
        a.findViewById(R.id.keepOriginalAudioAction).performClick();
        assertEquals(a.getString(R.string.original_audio_will_be_removed),
                ((TextView) a.findViewById(R.id.keepOriginalAudioDescription)).getText().toString());
        VideoInfo info = transcode(a);
        assertEquals(192, info.getWidth());
        assertNull(info.getAudioCodec());
    }

    @Test
    public void audioPickedInAudioPickerBecomesTheTrack() throws Exception {
        VideoTranscoder a = open();
        a.findViewById(R.id.addRemoveAudioAction).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("audio/*", getContent.getType());
        assertEquals(AudioPicker.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(getContent, 0).activityInfo.name);

        Intent pick = new Intent(getContent).setClass(RuntimeEnvironment.getApplication(), AudioPicker.class);
        AudioPicker picker = screens.open(AudioPicker.class, pick);
        ListView list = (ListView) picker.findViewById(R.id.audioListId);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + list.getItemIdAtPosition(0),
                result.getData().toString());

        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("tone.mp3", ((TextView) a.findViewById(R.id.audioTrackDescription)).getText().toString());
        VideoInfo info = transcode(a);
        // The 1 s tone replaces the 3 s original track and ends the output with it.
        assertEquals("aac", info.getAudioCodec());
        assertTrue(info.getDuration() + " ms", info.getDuration() < 1600);
    }
}
