/*
 * Rotates a 320x240 test pattern a quarter turn right through VideoRotate and checks both export
 * modes. The Screens rule opens the activity. preview() polls until the effect preview holds a
 * bitmap. rotateRight() checks that the preview is the unturned pattern, turns it right, saves,
 * sets the encode toggle in the choice dialog, and follows ProgressActivity to VideoDetails to
 * read the output. Re-encoding must swap the picture size and leave rotation 0. Quick mode must
 * keep 320x240 with rotation 90 and still preview upright.
 */
package com.torvino.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.torvino.VidTrimPro.ProgressActivity;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoRotate;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.Exports;
import com.torvino.testing.Screens;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotateTest {
    private static File video;
    @Rule public final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("rotate").toFile(), "clip.mp4"), 2, 320, 240, true);
        }
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(video.getParentFile(), null);
        assertTrue(FFmpegLoader.load());
    }


    /** Opens the screen on the file and waits for its preview. */
    private static Bitmap preview(VideoRotate a) throws Exception {
        ImageView preview = (ImageView) a.findViewById(R.id.effectPreview);
        // The preview is drawn after work that posts back to the main looper, so this polls up to
        // 200 times at 25 ms, about 5 seconds.
        for (int i = 0; i < 200 && preview.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    private VideoRotate open(String path) {
        // The URI is built by prefixing the path, so the path must be absolute to give a valid
        // file URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path),
                RuntimeEnvironment.getApplication(), VideoRotate.class);
        return screens.open(VideoRotate.class, intent);
    }

    /** Checks the preview, turns right once, exports; returns the result's info. */
    private VideoInfo rotateRight(boolean reEncode) throws Exception {
        VideoRotate a = open(video.getPath());
        Bitmap frame = preview(a);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        Set<Integer> colours = new HashSet<>();
        // Sampling every fourth pixel checks 80 × 60 = 4800 points. More than 20 distinct colours
        // shows the preview is the pattern, not a blank or solid frame.
        for (int x = 0; x < 320; x += 4) {
            for (int y = 0; y < 240; y += 4) {
                colours.add(frame.getPixel(x, y));
            }
        }
        assertTrue("a test pattern has many colours", colours.size() > 20);

        // The turn must be applied before saving so the export picks it up.
        a.findViewById(R.id.rotateRight).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("rotateChoiceDialog")).getDialog();
        ((ToggleButton) dialog.findViewById(R.id.encodeToggle)).setChecked(reEncode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The progress screen is read from the application's shadow, not the activity's.
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        // Exports.finish is given the progress intent; the intent it returns must open
        // VideoDetails on the rotated file.
        Intent next = Exports.finish(progress);
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(decoder.open(next.getData().getPath()));
        VideoInfo info = new VideoInfo();
        decoder.readInfo(info);
        decoder.close();
        return info;
    }

    @Test
    public void rightOnceReEncoded() throws Exception {
        VideoInfo info = rotateRight(true);
        // A real re-encode writes the frames turned, so width and height swap and no rotation is
        // stored.
        assertEquals("240x320", info.getPictureSize());
        assertEquals(0, info.getRotation());
    }

    @Test
    public void rightOnceQuick() throws Exception {
        VideoInfo info = rotateRight(false);
        assertEquals("320x240", info.getPictureSize());
        // The quick path keeps the pixels and stores a 90 degree rotation instead.
        assertEquals(90, info.getRotation());
        // The screen shows the turned file upright.
        Bitmap frame = preview(open(info.getPath()));
        assertEquals(240, frame.getWidth());
        assertEquals(320, frame.getHeight());
    }
}
