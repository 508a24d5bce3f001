package com.torvino.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    private static File video;

    @Before
    public void setUp() throws Exception {
        if (video == null) {
            video = TestMedia.makeVideo(new File(Files.createTempDirectory("effects").toFile(), "clip.mp4"), 2, 320, 240, true);
        }
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(video.getParentFile(), null);
        assertTrue(FFmpegLoader.load());
    }

    private static VideoEffects open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + video.getPath()),
                RuntimeEnvironment.getApplication(), VideoEffects.class);
        return Robolectric.buildActivity(VideoEffects.class, intent).setup().get();
    }

    /** Clicks the gallery item (the first load needs no click) and returns the preview it loads. */
    private static Bitmap preview(VideoEffects a, View item) throws Exception {
        ImageView view = (ImageView) a.findViewById(R.id.effectPreview);
        if (item != null) {
            item.findViewById(R.id.effectPreview).performClick();
        }
        for (int i = 0; i < 400 && a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, a.findViewById(R.id.textViewCantPreview).getVisibility());
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void previewsEachEffect() throws Exception {
        VideoEffects a = open();
        Bitmap plain = preview(a, null);
        assertTrue(plain.getWidth() > 100);
        LinearLayout gallery = (LinearLayout) a.findViewById(R.id.effectsGallery);
        assertEquals(11, gallery.getChildCount());
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View item = gallery.getChildAt(i);
            String name = ((TextView) item.findViewById(R.id.textView)).getText().toString();
            Bitmap b = preview(a, item);
            assertEquals(name, plain.getWidth(), b.getWidth());
            if (name.equals("gray")) {
                for (int p : pixels(b)) {
                    assertTrue(name, red(p) == green(p) && green(p) == blue(p));
                }
            } else if (name.equals("negate")) {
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
        preview(a, null);
        LinearLayout gallery = (LinearLayout) a.findViewById(R.id.effectsGallery);
        preview(a, gallery.getChildAt(1));
        assertEquals("gray", ((TextView) gallery.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        // What the ExportOptionsDialog posts for 240p at medium quality.
        EventBus.getDefault().post(new PlaybackEvents.ExportOptionsEvent(1, 1));
        assertTrue(a.isFinishing());
        Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        Robolectric.buildActivity(ProgressActivity.class, progress).setup();
        for (int i = 0; i < 1200 && EventBus.getDefault().getStickyEvent(PlaybackEvents.OngoingOperationEvent.class).status != 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());

        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(decoder.open(next.getData().getPath()));
        FrameBuffer frame = decoder.getFrameBuffer(decoder.getVideoStream());
        assertEquals(240, frame.getHeight());
        assertTrue(decoder.readFrameAt(frame, 1000));
        ShortBuffer pixels = ByteBuffer.allocateDirect(frame.getSize()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        frame.copyTo(pixels);
        decoder.close();
        int levels = 0;
        for (int i = 0; i < pixels.capacity(); i++) {
            int s = pixels.get(i) & 0xffff, r = s >> 11, g = (s >> 5) & 63, b = s & 31;
            assertTrue(i + ": " + r + "," + g + "," + b, Math.abs(r * 2 - g) <= 3 && Math.abs(r - b) <= 1);
            levels |= 1 << r;
        }
        assertTrue(Integer.bitCount(levels) > 4);
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** A pixel far from mid gray inside a patch of its own colour, so scaling doesn't blur it. */
    private static int[] colourfulFlatPixel(Bitmap b) {
        for (int y = 3; y < b.getHeight() - 3; y += 2) {
            for (int x = 3; x < b.getWidth() - 3; x += 2) {
                int c = b.getPixel(x, y);
                if (Math.abs(red(c) - 128) + Math.abs(green(c) - 128) + Math.abs(blue(c) - 128) < 200) {
                    continue;
                }
                boolean flat = true;
                for (int dy = -3; dy <= 3 && flat; dy++) {
                    for (int dx = -3; dx <= 3 && flat; dx++) {
                        int d = b.getPixel(x + dx, y + dy);
                        flat = Math.abs(red(d) - red(c)) + Math.abs(green(d) - green(c)) + Math.abs(blue(d) - blue(c)) < 6;
                    }
                }
                if (flat) {
                    return new int[]{x, y};
                }
            }
        }
        throw new AssertionError("no flat colourful pixel");
    }

    private static int red(int c) {
        return (c >> 16) & 0xff;
    }

    private static int green(int c) {
        return (c >> 8) & 0xff;
    }

    private static int blue(int c) {
        return c & 0xff;
    }
}
