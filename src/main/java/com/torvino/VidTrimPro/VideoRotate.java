/*
 * Shows a decoded frame of a `file`-scheme video and lets the user turn the preview in 90-degree
 * steps, then exports the rotated video with `RotateExporter`. `prepareDecoder` opens an
 * `FFmpegDecoder`, fills `VideoInfo` and sizes one reusable pixel buffer. Each release of the seek
 * bar starts a `RotateTask`, which decodes on a background thread through the synchronized
 * `decodeFrame`. That method turns RGB565 pixels into a `Bitmap` and applies any rotation stored
 * in the file's metadata. The export angle is the metadata rotation recorded during decoding plus
 * the user's taps. `onDestroy` closes the decoder while holding the same lock.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvino.base.BaseActivity;
import com.torvino.layout.ActivityLayout;
import com.torvino.export.RotateExporter;
import com.torvino.export.FileRenamer;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.ui.dialogs.CantPlayVideoDialog;
import com.torvino.ui.dialogs.RotateChoiceDialog;
import com.torvino.ui.dialogs.StorageLowDialog;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;
import com.torvino.permissions.PermissionsChecker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class VideoRotate extends BaseActivity
        implements RotateChoiceDialog.RotateListener
{
    private ActivityLayout activityLayout;

    private Uri inputUri;
    private String filePath;

    private ImageView previewImage;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private TextView cantPreviewText;
    private ProgressBar progressBar;
    /**
     * The user's offset in degrees, changed by plus or minus 90 per tap and not wrapped. For
     * example, two left taps give -180.
     */
    private int rotation;
    /**
     * The metadata rotation normalised to 0–359. It is set only when a decoded frame has a
     * non-zero rotation, and otherwise stays 0.
     */
    private int appliedRotation;

    private VideoInfo mediaInfo;
    private FFmpegDecoder decoder;
    /**
     * A direct buffer sized to the frame buffer. It is reused by every decode, which is one reason
     * decoding is synchronized.
     */
    private ShortBuffer pixelBuffer;
    private FrameBuffer videoFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PermissionsChecker.ensureStoragePermission(this) &&
                IconChecker.check(this, R.drawable.ic_launcher_high) &&
                new StorageChecker(this).check()) {
            setUp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when setUp never opened one; the lock waits for a frame being decoded.
        synchronized (this) {
            if (decoder != null) decoder.close();
        }
    }

    private void setUp() {
        activityLayout = new ActivityLayout(this, R.layout.video_rotate);


        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            inputUri = intent.getData();
            // Only a `file` scheme yields a path. Other schemes leave `filePath` null, and the
            // screen finishes below.
            String scheme = inputUri.getScheme();
            if (scheme.equals("file")) {
                filePath = inputUri.getPath();
                //Resolve path in case it is a symlink.
                File file = new File(filePath);
                try {
                    String candicate = file.getCanonicalPath();
                    if (!candicate.equals(filePath)) {
                        filePath = candicate;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("VidTrim.Rotate", "Unknown action, exiting");
            finish();
            return;
        }

        if (filePath == null) {
            Log.e("VidTrim.Rotate", "Unknown data, exiting");
            finish();
            return;
        }

        if (filePath != null) {
            // If the decoder cannot open the file or give a frame buffer, the dialog is shown and
            // the views are never wired.
            if (!prepareDecoder()) {
                new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
                return;
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rotateLeftButton = (ImageView)findViewById(R.id.rotateLeft);
        rotateRightButton = (ImageView)findViewById(R.id.rotateRight);
        previewImage = (ImageView)findViewById(R.id.effectPreview);
        cantPreviewText = (TextView) findViewById(R.id.textViewCantPreview);

        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldRotate = rotation;
                rotation -= 90;
                // The animation turns from the old angle to the new one about the image centre.
                // `setFillAfter` keeps the preview at the final angle between taps. The bitmap
                // already includes the metadata rotation, so the animation shows only the user's
                // offset.
                RotateAnimation anim = new RotateAnimation(oldRotate ,
                        rotation ,
                        Animation.RELATIVE_TO_SELF , 0.5f ,
                        Animation.RELATIVE_TO_SELF , 0.5f);
                anim.setDuration(500);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                previewImage.startAnimation(anim);
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldRotate = rotation;
                rotation += 90;
                RotateAnimation anim = new RotateAnimation(oldRotate,
                        rotation,Animation.
                        RELATIVE_TO_SELF , 0.5f ,
                        Animation.RELATIVE_TO_SELF , 0.5f);
                anim.setDuration(500);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                previewImage.startAnimation(anim);
            }
        });

        SeekBar seekbar = (SeekBar) findViewById(R.id.seekBar);
        // The seek range ends 2000 ms short of the duration when the clip is longer than that. For
        // example, 10000 ms gives a maximum of 8000, and the starting position of 10% is 800.
        int durationMs = (int) mediaInfo.getDuration();
        if (durationMs > 2000) {
            seekbar.setMax(durationMs - 2000);
        } else {
            seekbar.setMax(durationMs);
        }
        seekbar.setProgress(seekbar.getMax() * 10 / 100);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A frame is decoded only when the thumb is released, not on every progress
                // change, so dragging starts one task per release.
                showFrame(seekBar.getProgress());
            }
        });

        showFrame(seekbar.getProgress());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_rotate_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                break;

            case R.id.menu_save:
                showRotateDialog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showRotateDialog() {
        // If there is not enough space, the storage dialog is shown and the rotate choice never
        // opens.
        if (!FileRenamer.hasStorageFor(filePath, mediaInfo.getDuration(), mediaInfo.getDuration())) {
            StorageLowDialog storageDialog = new StorageLowDialog();
            storageDialog.show(getSupportFragmentManager(), "noStorageDialog");
            return;
        }
        RotateChoiceDialog dialog = new RotateChoiceDialog();
        dialog.show(getSupportFragmentManager(), "rotateChoiceDialog");
    }

    /**
     * `onPreExecute` hides the error text and shows the spinner on the UI thread. `doInBackground`
     * unwraps the single `Integer` that `showFrame` packs. `onPostExecute` shows the bitmap, or
     * the error text when decoding gave null.
     */
    private class RotateTask extends AsyncTask {
        private int frameTimeMs;

        protected Object doInBackground(Object[] params) {
            return decodeAt((Integer[]) params);
        }

        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        protected void onPreExecute() {
            cantPreviewText.setVisibility(View.GONE);
            setProgressHidden(false);

        }

        protected Bitmap decodeAt(Integer... params) {
            this.frameTimeMs = params[0];
            return decodeFrame(frameTimeMs);
        }

        protected void showBitmap(Bitmap result) {
            previewImage.setImageBitmap(result);
            setProgressHidden(true);
            if (result == null) {
                cantPreviewText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showFrame(int currentTime) {
        new RotateTask().execute(new Integer[]{currentTime});
    }

    private void setProgressHidden(boolean hidden) {
        if (hidden) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The native library is loaded before the decoder is built. The decoder then opens the file,
     * reads its info and gives the video stream's frame buffer. If no buffer is returned, the
     * decoder is closed and false is returned.
     */
    private boolean prepareDecoder() {
        FFmpegLoader.load();
        mediaInfo = new VideoInfo();
        decoder = new FFmpegDecoder();
        if (!decoder.open(filePath)) {
            return false;
        }

        decoder.readInfo(mediaInfo);
        videoFrame = decoder.getFrameBuffer(decoder.getVideoStream());
        if (videoFrame != null) {
            // Each RGB565 pixel takes two bytes. Viewing the byte buffer as shorts keeps its size
            // equal to the frame data that `copyTo` writes.
            pixelBuffer = ByteBuffer.allocateDirect(videoFrame.getSize()).asShortBuffer();
        } else {
            decoder.close();
            return false;
        }
        return true;
    }

    //Reads the frame from file.
    private synchronized Bitmap decodeFrame(int positionMs) {
        Bitmap previewBitmap = null;
        boolean ret = false;
        if (positionMs == -1) {
            ret = decoder.readNextFrame(videoFrame);
        } else {
            ret = decoder.readFrameAt(videoFrame, positionMs);
        }

        if (ret) {
            videoFrame.copyTo(pixelBuffer);
            // `copyPixelsFromBuffer` reads from the buffer's current position, so it must be
            // rewound to 0 after the copy.
            pixelBuffer.position(0);
            previewBitmap =
                    Bitmap.createBitmap(videoFrame.getWidth(),
                            videoFrame.getHeight(), Bitmap.Config.RGB_565);
            previewBitmap.copyPixelsFromBuffer(pixelBuffer);

            // Maps any stored angle into 0–359. For example, -90 gives ((-90)+360)%360 = 270, and
            // 450 gives (90+360)%360 = 90.
            int meta_rotation = ((mediaInfo.getRotation()%360)+360)%360;
            if (meta_rotation != 0) {
                appliedRotation = meta_rotation;
                Matrix matrix = new Matrix();
                matrix.postRotate(meta_rotation);
                Bitmap rotated_bmp = Bitmap.createBitmap(previewBitmap ,
                        0 , 0 , previewBitmap.getWidth() , previewBitmap.getHeight() ,
                        matrix , true);
                // `createBitmap` returned a new rotated bitmap, so the unrotated one is recycled.
                previewBitmap.recycle();
                previewBitmap = rotated_bmp;
            }
        }
        return previewBitmap;
    }


    @Override
    public void onRotateChosen(boolean reEncode) {
        Intent rotateIntent = new Intent(this, ProgressActivity.class);
        rotateIntent.putExtra("title", getString(R.string.rotating));
        rotateIntent.putExtra("path", filePath);
        startActivity(rotateIntent);


        RotateExporter mClipExporter = new RotateExporter(this);
        // For example, metadata 90 plus one left tap (-90) exports a total of 0. The
        // `VideoDetails` intent is passed to the exporter with the path and the `reEncode` choice,
        // and this screen then finishes.
        int totalRotation = appliedRotation + rotation;
        mClipExporter.rotate(rotateIntent,
                new Intent(this, VideoDetails.class), filePath, totalRotation, reEncode);
        finish();
    }
}
