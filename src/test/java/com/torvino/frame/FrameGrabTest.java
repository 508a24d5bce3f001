/*
 * Exercises the frame grabber screens under Robolectric on a 3 s clip in the external Movies
 * folder: pausing on an exact frame, stepping one frame, saving it, showing a rotated video
 * upright, and the older gallery-based grabber. Shown frames are compared against the frame the
 * bundled ffmpeg extracts at the same time and size. The shadow VideoView does not play, so
 * pauseAndStep registers media info, prepares a player with the view's prepared listener and idles
 * until the view reports playing. waitUntil polls with sleeps and main-looper idles and fails if
 * the condition never holds.
 */
package com.torvino.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.VideoView;

import com.torvino.VidTrimPro.FrameGrabber;
import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoFrameGrabber;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.testing.TestMedia;
import com.torvino.utils.FrameView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameGrabTest {
    /**
     * Made fresh for each test in the shared Movies folder, which the grabber is opened on.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        TestMedia.grantStorage();
        assertTrue(FFmpegLoader.load());
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        video = TestMedia.makeVideo(new File(folder, "clip.mp4"), 3, 320, 240, false);
        TestMedia.registerMediaStore(folder, null);
    }

    /**
     * Up to 400 rounds of a 25 ms sleep and a 20 ms idle; unlike a bare wait it asserts the
     * condition at the end.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The frame at ms and the given size as the bundled ffmpeg extracts it (upright), compared on a grid of points. */
    private static void assertFrame(File video, long ms, Bitmap shown) throws Exception {
        int w = shown.getWidth(), h = shown.getHeight();
        File raw = new File(video.getParent(), "frame.raw");
        // Asks ffmpeg for one frame at ms/1000 seconds, scaled to the shown size, as raw
        // little-endian RGB565, so both images use the same pixel layout.
        TestMedia.ffmpeg("-ss", ms / 1000.0 + "", "-i", video.getPath(), "-frames:v", "1", "-s", w + "x" + h,
                "-f", "rawvideo", "-pix_fmt", "rgb565le", raw.getPath());
        ByteBuffer expected = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Samples about six rows and eight columns, starting 4 pixels in from the top-left.
        for (int y = 4; y < h; y += h / 6) {
            for (int x = 4; x < w; x += w / 8) {
                // Two bytes per pixel, so pixel (x, y) starts at byte (y * w + x) * 2.
                int p = expected.getShort((y * w + x) * 2) & 0xffff;
                int q = shown.getPixel(x, y);
                // Each 565 channel is widened to 8 bits (red and blue shifted by 3, green by 2)
                // and the shown pixel is masked to the same precision; a tolerance of 8 allows one
                // step. A red field of 31 gives 248, as does a shown red of 0xff masked by 0xf8.
                assertEquals(x + "," + y + " red", (p >> 11) << 3, (q >> 16) & 0xf8, 8);
                assertEquals(x + "," + y + " green", ((p >> 5) & 0x3f) << 2, (q >> 8) & 0xfc, 8);
                assertEquals(x + "," + y + " blue", (p & 0x1f) << 3, q & 0xf8, 8);
            }
        }
    }

    /** The toasted path: a PNG of the video's size in the pictures folder, scanned in. */
    private static void assertSaved() throws Exception {
        String toast = ShadowToast.getTextOfLatestToast();
        // The saved path is the text after the first ": " in the latest toast.
        File saved = new File(toast.substring(toast.indexOf(": ") + 2));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        byte[] png = Files.readAllBytes(saved.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The saved PNG has the video's full 320x240 size, not the size it was shown at.
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        // The saved file must also have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    /** True while the process holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        // Lists this process's descriptors in /proc/self/fd and compares their link targets with
        // the file's canonical path.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(FrameGrabTest::readLink).anyMatch(file.getCanonicalPath()::equals);
        }
    }

    private static String readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            // A descriptor whose link cannot be read, such as one closed after listing, simply
            // matches nothing.
            return "";
        }
    }

    /** Opens the grabber on the file, lets its player start, pauses at 1 s and steps one frame; checks both frames. */
    private static ActivityController<VideoFrameGrabber> pauseAndStep(File video) throws Exception {
        ActivityController<VideoFrameGrabber> controller = Robolectric.buildActivity(VideoFrameGrabber.class, new Intent(
                Intent.ACTION_VIEW, Uri.fromFile(video), RuntimeEnvironment.getApplication(), VideoFrameGrabber.class)).setup();
        VideoFrameGrabber grabber = controller.get();
        VideoView view = (VideoView) grabber.findViewById(R.id.videoView);
        // The view's path is registered as a 3000 ms medium, and a separate player carrying the
        // view's prepared listener is prepared from it, so the view sees its media become ready.
        String path = shadowOf(view).getVideoPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(view).setDuration(3000);
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(shadowOf(view).getOnPreparedListener());
        player.setDataSource(path);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the prepared callback has run and the view is playing.
        assertTrue(view.isPlaying());

        // Seeks to 1000 ms before pausing, so the decoded frame must match ffmpeg's frame at 1 s.
        view.seekTo(1000);
        grabber.findViewById(R.id.playPauseButton).performClick();
        View progress = grabber.findViewById(R.id.progressBar);
        ImageView frameView = (ImageView) grabber.findViewById(R.id.frameView);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertFalse(view.isPlaying());
        assertEquals(View.VISIBLE, frameView.getVisibility());
        // Copied as RGB_565 so it keeps the paused frame after the view's image changes on the
        // step.
        Bitmap paused = ((BitmapDrawable) frameView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, false);
        assertFrame(video, 1000, paused);

        grabber.findViewById(R.id.nextFrameButton).performClick();
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertFalse(paused.sameAs(((BitmapDrawable) frameView.getDrawable()).getBitmap()));
        // The next-frame button must show a different frame that matches ffmpeg's frame at 1040
        // ms.
        assertFrame(video, 1040, ((BitmapDrawable) frameView.getDrawable()).getBitmap());
        return controller;
    }

    @Test
    public void pausesOnTheExactFrameStepsAndSavesIt() throws Exception {
        ActivityController<VideoFrameGrabber> controller = pauseAndStep(video);
        VideoFrameGrabber grabber = controller.get();
        shadowOf(grabber).clickMenuItem(R.id.menu_save_frame);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertSaved();

        // closing the screen closes the video it decodes
        assertTrue(isOpen(video));
        controller.pause().stop().destroy();
        assertFalse(isOpen(video));
    }

    @Test
    public void framesOfARotatedVideoAreShownUpright() throws Exception {
        File rotated = new File(video.getParent(), "rotated.mp4");
        // Copies the streams and sets a 90-degree display rotation, so a 320x240 clip must be
        // shown 240 wide and 320 high.
        TestMedia.ffmpeg("-display_rotation", "90", "-i", video.getPath(), "-c", "copy", rotated.getPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) pauseAndStep(rotated).get().findViewById(R.id.frameView)).getDrawable()).getBitmap();
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
    }

    @Test
    public void olderGrabberStopsAtItsLicenceCheckAndItsViewsWorkBehindIt() throws Exception {
        ActivityController<FrameGrabber> controller = Robolectric.buildActivity(FrameGrabber.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(video), RuntimeEnvironment.getApplication(), FrameGrabber.class)).setup();
        FrameGrabber grabber = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After setup the gallery does not exist yet, as the screen stops before building its
        // views.
        assertNull(grabber.findViewById(R.id.galleryView));

        // Calls the private setupViews by reflection to build the views anyway.
        ReflectionHelpers.callInstanceMethod(grabber, "setupViews");
        Gallery gallery = (Gallery) grabber.findViewById(R.id.galleryView);
        // Three gallery items for the 3 s clip; each FrameView position is in seconds, which the
        // frame check multiplies by 1000.
        assertEquals(3, gallery.getCount());
        waitUntil(() -> gallery.getChildCount() > 1 && ((ImageView) gallery.getChildAt(1)).getDrawable() != null);
        FrameView second = (FrameView) gallery.getChildAt(1);
        Bitmap thumb = ((BitmapDrawable) second.getDrawable()).getBitmap();
        // The second item's thumbnail is 176 pixels wide and must match ffmpeg's frame at that
        // position and size.
        assertEquals(176, thumb.getWidth());
        assertFrame(video, second.getPosition() * 1000L, thumb);

        // Saving here must produce the same full-size PNG in the pictures folder as the newer
        // screen.
        shadowOf(grabber).clickMenuItem(R.id.menu_save_frame);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertSaved();
        controller.pause().stop().destroy();
    }
}
