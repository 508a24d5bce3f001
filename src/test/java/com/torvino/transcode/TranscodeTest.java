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
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.Exports;
import com.torvino.testing.Screens;
import com.torvino.testing.TestMedia;
import com.torvino.ui.AudioPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {
    /**
     * Static, and only written while video is still null, so the ffmpeg encoding in setUp runs for
     * the first test and later tests reuse the same files.
     */
    private static File video;
    private static File silentVideo;
    private static File mp3;
    /**
     * Every screen opened through screens.open is closed after each test, so none of them stays
     * registered on EventBus and takes a later test's events.
     */
    @Rule public final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            File dir = Files.createTempDirectory("transcode").toFile();
            // The lengths matter later: 3 s matches the "0:03 | " info line and the 3000 ms
            // duration checks, and the 1 s mp3 ends before the 1.5 s point where meanVolume
            // samples the kept original sound.
            video = TestMedia.makeVideo(new File(dir, "videos/clip.mp4"), 3, 320, 240, true);
            silentVideo = TestMedia.makeVideo(new File(dir, "videos/silent.mp4"), 3, 320, 240, false);
            mp3 = TestMedia.makeMp3(new File(dir, "music/tone.mp3"), 1);
        }
        // Repeated every test because a registered provider lives for one test only.
        TestMedia.grantStorage();
        // The mp3's folder is the only audio folder, which is why AudioPicker lists exactly one
        // item. The clips in the video folder are classed as videos by their extension.
        TestMedia.registerMediaStore(video.getParentFile(), mp3.getParentFile());
        assertTrue(FFmpegLoader.load());
    }


    /** Opens the screen on the file as MediaActions does and waits for the video's info line. */
    private VideoTranscoder open(File video) throws Exception {
        // An explicit component with a file: URI, so the screen reads the path straight from the
        // data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + video.getPath()),
                RuntimeEnvironment.getApplication(), VideoTranscoder.class);
        VideoTranscoder a = screens.open(VideoTranscoder.class, intent);
        // Polls up to 200 times at 50 ms (about 10 s), idling the main looper each time so results
        // the screen posts from a worker thread get run. The loop stops once the duration text is
        // non-empty.
        for (int i = 0; i < 200 && ((TextView) a.findViewById(R.id.videoDuration)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the start of the line is checked: 0:03 for the 3 s clip. The part after the bar is
        // not checked.
        assertTrue(((TextView) a.findViewById(R.id.videoDuration)).getText().toString().startsWith("0:03 | "));
        return a;
    }

    /** Transcodes at the smallest size, runs the progress screen, opens the result; returns it. */
    private File transcode(VideoTranscoder a) throws Exception {
        ((Spinner) a.findViewById(R.id.videoFrameSize)).setSelection(0);
        shadowOf(a).clickMenuItem(R.id.menu_transcode);
        // The menu action is expected to start the export and close the screen in the same step.
        assertTrue(a.isFinishing());
        // The start is read from the application's queue of started activities, which the screen's
        // own start also goes into.
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        // Blocks until the sticky OngoingOperationEvent reports status 0 (up to 120 s), then runs
        // ProgressActivity with this intent and returns the intent it starts next.
        Intent next = Exports.finish(progress);
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Opening the result in VideoDetails checks that the screen accepts the new file instead
        // of closing at once.
        assertFalse(screens.open(VideoDetails.class, next).isFinishing());
        File out = new File(next.getData().getPath());
        // The output lands beside the source. The source side is compared in canonical form,
        // because the output path is expected in that form while the temp folder's path may not
        // be.
        assertEquals(video.getCanonicalFile().getParentFile(), out.getParentFile());
        assertEquals(144, TestMedia.info(out.getPath()).getHeight());
        return out;
    }

    /** The mean volume in dB of the file's sound from the time on (-91 is silence). */
    private static double meanVolume(File file, String fromSeconds) throws Exception {
        // -ss starts reading at fromSeconds, -vn drops the picture, and -f null - throws the
        // encoded output away. Only the volumedetect summary in the captured log is kept.
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(
                TestMedia.ffmpeg("-ss", fromSeconds, "-i", file.getPath(), "-vn", "-af", "volumedetect", "-f", "null", "-"));
        // Fails when the log has no mean_volume line, for example when the file has no sound from
        // that point on.
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Picks the mp3 as the track, as a file manager answering the audio picker's intent would. */
    private static void pickTrack(VideoTranscoder a) {
        // With no track chosen yet, the add/remove action opens a chooser for a result. That
        // chooser intent is the key receiveResult needs to match the answer.
        a.findViewById(R.id.addRemoveAudioAction).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers with a file: URI, as a file manager would.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
        // The description is expected to show the picked file's name.
        assertEquals("tone.mp3", ((TextView) a.findViewById(R.id.audioTrackDescription)).getText().toString());
    }

    @Test
    public void smallestSizeWithoutAudio() throws Exception {
        VideoTranscoder a = open(video);
        // One click on keep turns the original sound off, as the description text confirms.
        a.findViewById(R.id.keepOriginalAudioAction).performClick();
        assertEquals(a.getString(R.string.original_audio_will_be_removed),
                ((TextView) a.findViewById(R.id.keepOriginalAudioDescription)).getText().toString());
        pickTrack(a);
        // A second click on add/remove while a track is set drops that track again. That leaves
        // neither the original sound nor a track, so the output has no audio codec.
        a.findViewById(R.id.addRemoveAudioAction).performClick(); // and removed again
        VideoInfo info = TestMedia.info(transcode(a).getPath());
        // 320x240 scaled to a height of 144 keeps the 4:3 ratio, which gives a width of 192.
        assertEquals(192, info.getWidth());
        assertNull(info.getAudioCodec());
    }

    @Test
    public void audioPickedInAudioPickerIsMixedWithTheKeptAudio() throws Exception {
        VideoTranscoder a = open(video);
        a.findViewById(R.id.addRemoveAudioAction).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("audio/*", getContent.getType());
        assertEquals(AudioPicker.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(getContent, 0).activityInfo.name);

        // Robolectric does not run the chooser, so the picker is started directly with the wrapped
        // request.
        Intent pick = new Intent(getContent).setClass(RuntimeEnvironment.getApplication(), AudioPicker.class);
        AudioPicker picker = screens.open(AudioPicker.class, pick);
        ListView list = (ListView) picker.findViewById(R.id.audioListId);
        assertEquals(1, list.getCount());
        // Clicks row 0 with the view its adapter builds and the row's id, as a touch on the list
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker answers with a MediaStore content: URI (the external audio collection plus
        // the row id), not a file path.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + list.getItemIdAtPosition(0),
                result.getData().toString());

        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("tone.mp3", ((TextView) a.findViewById(R.id.audioTrackDescription)).getText().toString());
        File out = transcode(a);
        // One track: the 1 s tone with the 3 s original sound, which goes on after the tone.
        VideoInfo info = TestMedia.info(out.getPath());
        assertEquals("aac", info.getAudioCodec());
        // The length follows the 3 s video, not the 1 s tone, within 150 ms.
        assertEquals(3000, info.getDuration(), 150);
        // At 1.5 s the tone has ended, so sound louder than -40 dB there can only come from the
        // kept original audio.
        assertTrue(meanVolume(out, "1.5") > -40);
    }

    @Test
    public void pickedTrackAloneKeepsTheVideoLength() throws Exception {
        VideoTranscoder a = open(video);
        // Keep is unticked here, so the picked track is the only sound source.
        a.findViewById(R.id.keepOriginalAudioAction).performClick();
        pickTrack(a);
        File out = transcode(a);
        // Even though the track lasts only 1 s, the output keeps the video's 3 s.
        assertEquals(3000, TestMedia.info(out.getPath()).getDuration(), 150);
        assertTrue(meanVolume(out, "0") > -40);
        // After the 1 s tone ends, the output is close to silence, which shows the original sound
        // was dropped.
        assertTrue(meanVolume(out, "1.5") < -80);

        // a video with no sound of its own gets the track, "keep" ticked or not
        a = open(silentVideo);
        // Keep is left untouched, yet the silent clip has no sound of its own to keep, so the
        // track alone becomes its audio.
        pickTrack(a);
        VideoInfo info = TestMedia.info(transcode(a).getPath());
        assertEquals("aac", info.getAudioCodec());
        assertEquals(3000, info.getDuration(), 150);
    }
}
