/*
 * Checks the video effects screen under Robolectric: the preview for every effect in its gallery
 * and a full gray export decoded back with the app's ffmpeg decoder. setUp makes one shared 2 s
 * 320x240 clip, grants storage, registers its folder and loads ffmpeg; open then starts the screen
 * on it through the Screens rule. preview clicks a gallery item and waits for the progress bar to
 * leave before reading the image shown, and the export test posts the event the export options
 * dialog would send, then follows the progress screen to the result.
 */
package com.torvino.effects;

import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvino.VidTrimPro.ProgressActivity;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoEffects;
import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.testing.Exports;
import com.torvino.testing.Screens;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * Static, so the clip is generated once and reused by later tests while the field keeps it.
     */
    private static File video;
    @Rule public final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("effects").toFile(), "clip.mp4"), 2, 320, 240, true);
        }
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(video.getParentFile(), null);
        assertTrue(FFmpegLoader.load());
    }


    private VideoEffects open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + video.getPath()),
                RuntimeEnvironment.getApplication(), VideoEffects.class);
        return screens.open(VideoEffects.class, intent);
    }

    /** Clicks the gallery item (the first load needs no click) and returns the preview it loads. */
    private static Bitmap preview(VideoEffects a, View item) throws Exception {
        ImageView view = (ImageView) a.findViewById(R.id.effectPreview);
        if (item != null) {
            item.findViewById(R.id.effectPreview).performClick();
        }
        // Polls up to 400 times, 25 ms apart plus an idle of the main looper, while the progress
        // bar is visible; if it stays visible the checks below fail.
        for (int i = 0; i < 400 && a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A visible can't-preview message means the effect failed on the frame.
        assertEquals(View.GONE, a.findViewById(R.id.textViewCantPreview).getVisibility());
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void previewsEachEffect() throws Exception {
        VideoEffects a = open();
        Bitmap plain = preview(a, null);
        LinearLayout gallery = (LinearLayout) a.findViewById(R.id.effectsGallery);
        // Eleven items are expected, and every one must give a preview the same width as the plain
        // one.
        assertEquals(11, gallery.getChildCount());
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View item = gallery.getChildAt(i);
            String name = ((TextView) item.findViewById(R.id.textView)).getText().toString();
            Bitmap b = preview(a, item);
            assertEquals(name, plain.getWidth(), b.getWidth());
            if (name.equals("gray")) {
                int[] p = new int[b.getWidth() * b.getHeight()];
                b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                for (int c : p) {
                    // Gray: each pixel must have equal red, green and blue.
                    assertTrue(name, red(c) == green(c) && green(c) == blue(c));
                }
            } else if (name.equals("negate")) {
                // Negate: at a saturated pixel in a flat patch each channel of original plus
                // negated must be within 24 of 255; a red of 200 must become about 55.
                int[] at = colourfulFlatPixel(plain);
                int p = plain.getPixel(at[0], at[1]), n = b.getPixel(at[0], at[1]);
                assertTrue(Math.abs(red(p) + red(n) - 255) < 24 && Math.abs(green(p) + green(n) - 255) < 24
                        && Math.abs(blue(p) + blue(n) - 255) < 24);
            }
        }
    }

    @Test
    public void exportsGrayVideo() throws Exception {
        VideoEffects a = open();
        LinearLayout gallery = (LinearLayout) a.findViewById(R.id.effectsGallery);
        // Child 1 is selected for the export, and its label is checked to be gray.
        preview(a, gallery.getChildAt(1));
        assertEquals("gray", ((TextView) gallery.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        // What the ExportOptionsDialog posts for 240p at medium quality.
        EventBus.getDefault().post(new PlaybackEvents.ExportOptionsEvent(1, 1));
        // The screen finishes as soon as the event is handled and starts the progress screen.
        assertTrue(a.isFinishing());
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        // Exports.finish returns the intent started once the export is done, which must open the
        // details screen on the result.
        Intent next = Exports.finish(progress);
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());

        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(decoder.open(next.getData().getPath()));
        // The frame is read at 1000 ms, 240 pixels high, and copied out as little-endian 16-bit
        // RGB565 pixels.
        FrameBuffer frame = decoder.getFrameBuffer(decoder.getVideoStream());
        assertEquals(240, frame.getHeight());
        assertTrue(decoder.readFrameAt(frame, 1000));
        ShortBuffer pixels = ByteBuffer.allocateDirect(frame.getSize()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        frame.copyTo(pixels);
        decoder.close();
        int levels = 0;
        for (int i = 0; i < pixels.capacity(); i++) {
            // RGB565 holds red in the top 5 bits, green in the middle 6 and blue in the low 5. For
            // gray, green is about twice red and blue about equal to red: 0x8410 gives r=16, g=32,
            // b=16.
            int s = pixels.get(i) & 0xffff, r = s >> 11, g = (s >> 5) & 63, b = s & 31;
            assertTrue(Math.abs(r * 2 - g) <= 3 && Math.abs(r - b) <= 1);
            // One bit for each red level seen; more than four distinct levels means the output is
            // gray shades rather than one flat colour.
            levels |= 1 << r;
        }
        assertTrue(Integer.bitCount(levels) > 4);
    }

    /** A pixel far from mid gray in a patch of its own colour, so edges don't blur it. */
    private static int[] colourfulFlatPixel(Bitmap b) {
        // Starts and stops 2 pixels from the border because each candidate is compared with its
        // four diagonal neighbours 2 pixels away.
        for (int y = 2; y < b.getHeight() - 2; y++) {
            for (int x = 2; x < b.getWidth() - 2; x++) {
                int c = b.getPixel(x, y);
                // The summed distance of the three channels from 128 must exceed 200, so negation
                // moves the pixel far enough to measure.
                if (Math.abs(red(c) - 128) + Math.abs(green(c) - 128) + Math.abs(blue(c) - 128) > 200
                        && c == b.getPixel(x - 2, y - 2) && c == b.getPixel(x + 2, y + 2)
                        && c == b.getPixel(x + 2, y - 2) && c == b.getPixel(x - 2, y + 2)) {
                    return new int[]{x, y};
                }
            }
        }
        throw new AssertionError("no flat colourful pixel");
    }
}
