/*
 * An Android activity that shows one video frame at a time and lets the user save the frame shown
 * as an image. onCreate builds the screen only after the native libraries check and the license
 * check both pass. setupViews turns the intent's content or file URI into a canonical path, opens
 * the decoder, reads the duration and starts a FrameLoader that reports back through
 * onFrameLoaded. The save menu item shows dialog 11, and preparing that dialog starts a
 * SaveFrameTask for the frame view's position; saveFrame decodes that frame into a bitmap and
 * writes it beside the video.
 */
package com.torvino.VidTrimPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvino.license.LicenseChecker;
import com.torvino.export.FileRenamer;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.media.check.NativeLibraryChecker;
import com.torvino.ui.LicensedActivity;
import com.torvino.utils.FrameGallery;
import com.torvino.utils.FrameLoadListener;
import com.torvino.utils.FrameLoader;
import com.torvino.utils.FrameView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FrameGrabber extends LicensedActivity implements FrameLoadListener
{
    // CONSTANTS data members
    //

    private static final String TAG = "VidTrim.FrameGrabber";
    // DYNAMIC data members
    //

    private Handler handler;

    FrameView frameView;
    FrameGallery gallery;
    GalleryAdapter adapter;
    TextView positionText;

    FFmpegDecoder videoReader;
    FrameLoader frameLoader;

    int durationSec;
    String videoPath;
    Uri videoUri;

    // PUBLIC methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class must run first; if either check below fails, setupViews never runs and no
        // layout or decoder is set up.
        super.onCreate(savedInstanceState);
        // Get license, if needed.

        if  (NativeLibraryChecker.verifyLibraries(this,new String[] {
            "core",
            "profiles" })) {
            LicenseChecker licenseChecker = new LicenseChecker(this.getApplication(), this);
            if (licenseChecker.isLicensed()) {
                setupViews();
            }
        }
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    protected void setupViews() {
        setContentView(R.layout.frame_grabber_new);

        checkLicense();

        Intent intent = getIntent();
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {

            Log.e(TAG, "Unknown action, exiting");
            finish();

        } else {

            videoUri = intent.getData();
            // Content URIs are looked up in the media store's DATA column and file URIs give their
            // path directly; any other scheme leaves videoPath null, so the activity finishes
            // below.
            if (videoUri.getScheme().equals("content")) {
                videoPath = resolveVideoPath(videoUri);
            }else if (videoUri.getScheme().equals("file")) {
                videoPath = videoUri.getPath();
            }
            if (videoPath != null) {
                try {
                    // The canonical form resolves "." and ".." parts and symbolic links; on
                    // IOException the path as found is kept.
                    videoPath = new File(videoPath).getCanonicalPath();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (videoPath == null) {

                Log.e(TAG, "Unknown data, exiting");
                finish();

            } else {

                FirebaseAnalytics.getInstance(this).logEvent("vidtrim_frame_grabber", null);

                FFmpegLoader.load();
                videoReader = new FFmpegDecoder();
                videoReader.open(videoPath);
                VideoInfo videoInfo = new VideoInfo();
                videoReader.readInfo(videoInfo);
                // Integer division and the cast truncate, so 125900 becomes 125; saveFrame
                // multiplies a position by 1000 again before seeking.
                durationSec = (int)(videoInfo.getDuration()/1000);
                handler = new Handler();
                // The loader gets the shared handler and decoder and a 176 by 144 size, and must
                // have its listener set before start so that no result is missed.
                frameLoader = new FrameLoader(this, handler, videoReader, 176, 144);
                frameLoader.setListener(this);
                frameLoader.start();

                frameView = (FrameView) findViewById(R.id.frameViewNew);

                positionText = (TextView)findViewById(R.id.framePos);
                // Positions are shown starting from 1, not 0.
                positionText.setText("1 / " + durationSec + " sec.");

                adapter = new GalleryAdapter(this, this);
                gallery = (FrameGallery) findViewById(R.id.galleryView);
                // With fling callbacks off, item selection is reported only once the gallery
                // settles, so frames are not requested for every item scrolled past.
                gallery.setCallbackDuringFling(false);
                gallery.setAdapter(adapter);
                gallery.setOnItemSelectedListener(new FrameSelectListener(this));
            }
        }		
    }
    @Override
    protected void onLicenseAllowed(){
        super.onLicenseAllowed();
        showDialog(14);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // frameLoader stays null when setupViews never ran, and clearing it after release keeps a
        // second release from happening.
        if (frameLoader != null) {
            frameLoader.release();
            frameLoader = null;
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.frame_grabber_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.menu_save_frame:
                showDialog(11);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }   
    }

    /**
     * onPrepareDialog runs each time a dialog is shown, while onCreateDialog runs only once per
     * id, so every save starts a new task.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 11:
                SaveFrameTask task = new SaveFrameTask(this);
                task.execute(frameView.getPosition());
                break;
        }
    }

    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 11:

                // The progress dialog has no bar (indeterminate) and cannot be cancelled by the
                // user.
                dialog = ProgressDialog.show(this, null,
                    this.getString(R.string.savingFrame), true, false);
                break;

            case 12:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Error while saving frame!")
                .setCancelable(false)
                .setPositiveButton("Ok", null);

                dialog = builder.create();
                break;
            case 14:

                dialog = createUnlicensedDialog();
                break;
        }

        return dialog;
    }

    /**
     * Synchronized so that two saveFrame calls never read from the decoder at the same time.
     */
    synchronized String saveFrame(int position) {

        // The frame buffer is sized from the video stream's format before any frame is read into
        // it.
        FrameBuffer frame =
            videoReader.getFrameBuffer(videoReader.getVideoStream());

        // The FrameLoader's worker reads from the same decoder, so both lock on it.
        synchronized (videoReader) {
            videoReader.readFrameAt(frame, position * 1000L);
        }

        // The direct buffer is frame.getSize() bytes viewed as 16-bit values; RGB_565 uses two
        // bytes per pixel, so a 176 by 144 frame needs 50688 bytes.
        ShortBuffer shortBuffer =
            ByteBuffer.allocateDirect(frame.getSize()).asShortBuffer();
        // copyTo moves the buffer's position forward, and copyPixelsFromBuffer reads from the
        // current position, so it is reset to 0 first.
        frame.copyTo(shortBuffer);
        ((Buffer) shortBuffer).position(0);

        Bitmap bitmap = Bitmap.createBitmap(
            frame.getWidth(),
            frame.getHeight(),
            Bitmap.Config.RGB_565);

        bitmap.copyPixelsFromBuffer(shortBuffer);
        // The frame is released only after its pixels are in the bitmap.
        frame.release();

        FileRenamer bitmapSaver = new FileRenamer(this);

        // Returns whatever saveBitmap returns for the video's path and the new bitmap.
        return bitmapSaver.saveBitmap(videoPath, bitmap);
    }

    /**
     * Returns null when the provider throws SecurityException, returns no cursor, has no data
     * column, or has no rows.
     */
    public String resolveVideoPath(Uri videoUri) {

        Cursor cursor = null;
        String path = null;

        String[] projection = new String[] { MediaStore.Video.VideoColumns.DATA };

        try {

            cursor = getContentResolver().query(videoUri, projection, null, null, null);

            if (cursor != null) {

                int column_index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);

                // getColumnIndex gives -1 when the column is absent and moveToFirst is false on an
                // empty result; only the first row is used.
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }

                cursor.close();
            }

        } catch (SecurityException ex) {
            Log.v(TAG, "Security exception while query for URI: " + videoUri.getPath());
        }

        return path;
    }

    public void onFrameLoaded(int position, FrameView view, Bitmap bitmap) {
        // Results can arrive after the view has moved to another position, so a bitmap is shown
        // only if it still matches; stale ones are dropped.
        if (view.getPosition() == position) {
            view.setImageBitmap(bitmap);
        }
    }
}
