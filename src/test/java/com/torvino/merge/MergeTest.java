/*
 * Exercises VideoMerger from opening through the finished export. setUp writes a pattern clip into
 * Movies on external storage and registers that folder. open() starts the merger on one file, adds
 * a second through the add-video pick flow, and waits until both rows are listed. merged() follows
 * the export to the VideoDetails intent and returns the output path. frame() decodes a single
 * frame, which lets tests compare output pixels with the inputs to tell a stream copy from a
 * re-encode and to check clip order.
 */
package com.torvino.merge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.torvino.VidTrimPro.R;
import com.torvino.VidTrimPro.VideoDetails;
import com.torvino.VidTrimPro.VideoMerger;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.testing.Exports;
import com.torvino.testing.TestMedia;
import com.torvino.ui.drag.ItemMoveListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    private File folder;
    private File pattern;
    /**
     * This is set by open(), so every test must call open() before tearDown uses it.
     */
    private ActivityController<VideoMerger> controller;

    @Before
    public void setUp() throws Exception {
        TestMedia.grantStorage();
        assertTrue(FFmpegLoader.load());
        folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        pattern = TestMedia.makeVideo(new File(folder, "pattern.mp4"), 2, 320, 240, true);
        TestMedia.registerMediaStore(folder, null);
    }

    @After
    public void tearDown() {
        // If a test never reached open(), controller is null here and tearDown throws.
        controller.pause().stop().destroy(); // else it stays subscribed to the next test's events
    }

    /** Opens the merger on first and adds second through "add video", as the app does. */
    private VideoMerger open(File first, File second) throws Exception {
        controller = Robolectric.buildActivity(VideoMerger.class, new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(first), RuntimeEnvironment.getApplication(), VideoMerger.class)).setup();
        VideoMerger merger = controller.get();
        RecyclerView list = (RecyclerView) merger.findViewById(R.id.videoListView);
        waitForRows(list, 1);
        merger.findViewById(R.id.addVideo).performClick();
        // "Add video" starts a picker for a result. The test takes that intent and answers it with
        // RESULT_OK and the second file's URI, as a picker would.
        Intent pick = shadowOf(merger).getNextStartedActivityForResult().intent;
        shadowOf(merger).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        waitForRows(list, 2);
        return merger;
    }

    private static void waitForRows(RecyclerView list, int rows) throws InterruptedException {
        // The rows are filled off the main thread, so this polls up to 400 times at 25 ms, about
        // 10 seconds, idling the looper each time.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() < rows; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** The merged file VideoDetails is opened with once the export ends. */
    private String merged(VideoMerger merger) throws Exception {
        // The intent the merger started goes through Exports.finish; what comes back must open
        // VideoDetails with the merged file as its data.
        Intent next = Exports.finish(shadowOf(merger).getNextStartedActivity());
        assertTrue(merger.isFinishing());
        assertEquals(VideoDetails.class.getName(), next.getComponent().getClassName());
        return next.getData().getPath();
    }

    /**
     * Opens the file, seeks the video stream to ms, and returns the decoded frame as shorts. The
     * direct buffer is getSize() bytes, so a size of 153600 gives 76800 shorts. Two calls return
     * equal arrays only when the decoded pixels match exactly.
     */
    static short[] frame(String path, long ms) {
        FFmpegDecoder decoder = new FFmpegDecoder();
        assertTrue(path, decoder.open(path));
        FrameBuffer buffer = decoder.getFrameBuffer(decoder.getVideoStream());
        assertTrue(decoder.readFrameAt(buffer, ms));
        ShortBuffer pixels = ByteBuffer.allocateDirect(buffer.getSize()).asShortBuffer();
        buffer.copyTo(pixels);
        decoder.close();
        short[] out = new short[pixels.capacity()];
        ((ShortBuffer) pixels.position(0)).get(out);
        return out;
    }

    @Test
    public void compatibleClipsAreJoinedByStreamCopy() throws Exception {
        File red = TestMedia.makeSolidVideo(new File(folder, "red.mp4"), 2, 320, 240, "red", true);
        VideoMerger merger = open(pattern, red);
        shadowOf(merger).clickMenuItem(R.id.menu_save);
        String output = merged(merger);

        VideoInfo info = TestMedia.info(output);
        // Two 2-second clips give 4000 ms, allowing 200 ms either way.
        assertEquals(4000, info.getDuration(), 200);
        assertEquals(320, info.getWidth());
        // copied, not re-encoded: the decoded pixels are the inputs' own
        assertArrayEquals(frame(pattern.getPath(), 1000), frame(output, 1000));
        // The second clip starts at 2000 ms, so 3000 ms in the output is 1000 ms into the red
        // clip.
        assertArrayEquals(frame(red.getPath(), 1000), frame(output, 3000));
    }

    @Test
    public void clipsOfDifferentSizesAreReEncodedWithTheChosenOptions() throws Exception {
        // the same width, another height
        File small = TestMedia.makeSolidVideo(new File(folder, "small.mp4"), 2, 320, 180, "blue", true);
        VideoMerger merger = open(pattern, small);
        shadowOf(merger).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) merger.getSupportFragmentManager().findFragmentByTag("exportOptionsDialog");
        // This free build offers no full HD: choosing it shows ProOnlyDialog and goes back to 720p.
        android.widget.Spinner size = (android.widget.Spinner) options.getDialog().findViewById(R.id.videoFrameSize);
        // This is the frame size the dialog selected before any change.
        int hd = size.getSelectedItemPosition();
        // The last entry is the largest frame size the spinner lists.
        size.setSelection(size.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(merger.getSupportFragmentManager().findFragmentByTag("proOnlyDialog"));
        // The spinner must fall back to the earlier selection.
        assertEquals(hd, size.getSelectedItemPosition());
        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String output = merged(merger);

        VideoInfo info = TestMedia.info(output);
        assertEquals(4000, info.getDuration(), 200);
        assertEquals(720, info.getHeight()); // the dialog's default frame size, 720p
        // 960 is 720 × 320 / 240, the 4:3 shape of the first, pattern clip, not the 16:9 of the
        // 320x180 one.
        assertEquals(960, info.getWidth());
    }

    @Test
    public void draggingARowChangesTheOrderInTheOutput() throws Exception {
        File red = TestMedia.makeSolidVideo(new File(folder, "red.mp4"), 2, 320, 240, "red", true);
        VideoMerger merger = open(pattern, red);
        RecyclerView list = (RecyclerView) merger.findViewById(R.id.videoListView);
        // Moving row 1 to position 0 puts the red clip first; onItemMove returns true when the
        // adapter accepts the move.
        assertTrue(((ItemMoveListener) list.getAdapter()).onItemMove(1, 0));
        shadowOf(merger).clickMenuItem(R.id.menu_save);
        String output = merged(merger);

        // After the swap the red clip fills 0–2000 ms and the pattern fills 2000–4000 ms, so
        // output time 3000 ms is pattern time 1000 ms.
        assertArrayEquals(frame(red.getPath(), 0), frame(output, 0));
        assertArrayEquals(frame(pattern.getPath(), 1000), frame(output, 3000));
    }
}
