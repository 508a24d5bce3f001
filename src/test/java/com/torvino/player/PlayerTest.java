/*
 * Checks that VideoPlayer and VideoSquarer play the clip in their VideoView. setUp reads the
 * clip's real duration and size with FFmpegDecoder. play() then supplies what Robolectric's media
 * player does not know: it registers that duration for the view's path and copies the size into
 * the shadow player. It then prepares the player with the view's prepared listener, so the
 * screen's own onPrepared handling starts playback. The tests then check sizing and placement.
 */
package com.torvino.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoPlayer;
import com.torvino.VidTrimPro.VideoSquarer;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static File video;
    private static VideoInfo info;

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            // The clip is created once and reused while the static field stays set.
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("player").toFile(), "clip.mp4"), 2, 320, 240, true);
        }
        TestMedia.grantStorage();
        assertTrue(FFmpegLoader.load());
        // Duration and picture size come from decoding the real file, so the assertions below
        // follow the clip rather than fixed numbers.
        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(decoder.open(video.getPath()));
        info = new VideoInfo();
        decoder.readInfo(info);
        decoder.close();
    }

    /** Opens the screen on the file and plays the part of the media player VideoView leaves out. */
    private VideoView play(Class<? extends Activity> screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video), RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        VideoView view = (VideoView) activity.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(view);
        // The screen hands VideoView the canonical form of the file path.
        assertEquals(video.getCanonicalPath(), shadow.getVideoPath());
        // START means the screen called start() before any player was prepared.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        String path = shadow.getVideoPath();
        int duration = (int) info.getDuration();
        // ShadowMediaPlayer needs media info registered for a data source before setDataSource
        // uses it. A duration of 0 would leave getDuration unable to match.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        shadow.setDuration(duration);
        MediaPlayer player = new MediaPlayer();
        // These private shadow fields are set by reflection so the player reports the clip's real
        // width and height.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", info.getWidth());
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", info.getHeight());
        // The view's prepared listener is forwarded so the screen's handler runs and starts
        // playback.
        if (shadow.getOnPreparedListener() != null) {
            player.setOnPreparedListener(shadow.getOnPreparedListener());
        }
        player.setDataSource(path);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(duration, view.getDuration());
        assertTrue(view.isPlaying());
        return view;
    }

    @Test
    public void playerPlaysInVideoAspectRatio() throws Exception {
        VideoView view = play(VideoPlayer.class);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // Both specs allow at most 800 px. The 4:3 clip fills the width, giving 800 × 240 / 320 =
        // 600 px high.
        assertEquals(800, view.getMeasuredWidth());
        assertEquals(600, view.getMeasuredHeight());
    }

    @Test
    public void squarerPlaysAndPlacesVideo() throws Exception {
        VideoView view = play(VideoSquarer.class);
        ((Activity) view.getContext()).findViewById(R.id.fitTop).performClick();
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }
}
