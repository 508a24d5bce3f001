/*
 * Plays a video opened through ACTION_VIEW and lets the user pause on a frame, step forward one
 * frame at a time and save that frame as an image. Playback runs in a VideoView, while still
 * frames are decoded separately by an FFmpegDecoder opened on the same file path. Pausing,
 * releasing the seek bar or pressing next-frame starts a SeekFrameTask, which calls the
 * synchronized grabFrame off the main thread and then shows the bitmap in frameView on top of the
 * video. frameBitmap holds the last grabbed frame and is what SaveFrameTask writes. PlaybackTicker
 * keeps the seek bar in step with playback while the video plays.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvino.base.BaseActivity;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.FrameBuffer;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.export.FileRenamer;
import com.torvino.layout.ActivityLayout;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.dialogs.CantPlayVideoDialog;
import com.torvino.ui.dialogs.MessageDialog;
import com.torvino.utils.VideoViewKeepAspectRatio;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;
import com.torvino.utils.DurationFormatter;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class VideoFrameGrabber extends BaseActivity {

    private Uri videoUri;
    /**
     * Filesystem path used for three things: the decoder, the VideoView and the name passed to
     * saveBitmap.
     */
    private String videoPath;

    private VideoViewKeepAspectRatio videoView;
    private ImageView playPauseButton, nextFrameButton;
    private SeekBar seekBar;
    private Handler handler;
    private PlaybackTicker playbackTicker;
    private FFmpegDecoder decoder;
    private FrameBuffer frameBuffer;
    /**
     * Direct buffer of frameBuffer.getSize() bytes, viewed as 16-bit units so it can fill the
     * RGB_565 frameBitmap.
     */
    private ShortBuffer shortBuffer;
    private VideoInfo videoInfo;

    private ImageView frameView;
    private ProgressBar progressBar;

    private View.OnTouchListener touchListener;

    /**
     * Playback position in milliseconds. It is set by seek bar changes and by pause() and passed
     * to readFrameAt.
     */
    private int position;

    /**
     * True while frameView is visible. It gates saving and enables the next-frame button.
     */
    private boolean frameShown = false;
    /**
     * showSeekResult checks this, so a grab that finishes after playback has resumed is not
     * displayed.
     */
    private boolean paused = false;
    private Bitmap frameBitmap;
    private ActivityLayout layoutHelper;

    /**
     * If any check fails, init never runs and handler and decoder stay null; onDestroy allows for
     * that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //CHECK PERMISSIONS
        if (!PermissionsChecker.ensureStoragePermission(this)) return;

        if (!IconChecker.check(this, R.drawable.ic_launcher_high)) return;

        //CHECK STORAGE
        if (!new StorageChecker(this).check()) return;

        //PROCEED WITH ACTIVITY INITIALIZATION
        init();
    }

    protected void init() {

        //SET DESIGN AND UI VIEWS
        layoutHelper = new ActivityLayout(this, R.layout.video_frame_grabber);

        //CHECK INTENT AND GET VIDEO DATA
        Intent intent = getIntent();
        // content URIs are resolved through FileUtils.getPath, which may give null. Any scheme
        // other than content or file leaves videoPath null, which leads to the cannot-play dialog
        // below.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            //OBTAIN AN URI FROM INTENT
            videoUri = intent.getData();

            //GET VIDEO FILE PATH
            if (videoUri.getScheme().equals("content"))
                videoPath = FileUtils.getPath(this, videoUri);

            //GET VIDEO FILE PATH
            else if (videoUri.getScheme().equals("file"))
                videoPath = videoUri.getPath();

            //GET CANONICAL PATH IF NEEDED (if symlinks or relative paths, etc)
            if (videoPath != null) {
                try {
                    String canonicalPath = new File(videoPath).getCanonicalPath();
                    if (!canonicalPath.equals(videoPath))
                        videoPath = canonicalPath;
                } catch (IOException e) {
                    // On failure the path stays uncanonicalized and is still used.
                    e.printStackTrace();
                }
            }

        } else {
            Log.e("VidTrim.FrameGrabber", "Unknown action, exiting");
            finish();
            return;
        }

        // CHECK IF FFMPEG SUPPORTS THE FORMAT, AND CAN OPEN THE VIDEO
        if (videoPath == null || !openVideo()) {
            // The dialog is shown without finishing the activity, and none of the listeners below
            // get attached.
            new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
            return;
        }

        //ADJUST TOOLBAR WITH ARROW
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //INITIATE PLAYBACK TICKER
        handler = new Handler();
        playbackTicker = new PlaybackTicker();

        //CREATE VIDEO VIEW
        videoView = (VideoViewKeepAspectRatio) findViewById(R.id.videoView);

        //CREATE BITMAP VIEW
        frameView = (ImageView) findViewById(R.id.frameView);

        playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        nextFrameButton = (ImageView) findViewById(R.id.nextFrameButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //CREATE AND SETUP SEEK-BAR
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This callback also fires when PlaybackTicker calls setProgress. Only user drags
                // seek the player and hide the frame, but position is updated in both cases.
                if (fromUser) {
                    hideFrame();
                    videoView.seekTo(seekBar.getProgress());
                }

                position = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing also stops PlaybackTicker, which reposts itself only while playing.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());

                // The seek is asynchronous, so the player may still report the old position.
                position = seekBar.getProgress();
                // Set so that showSeekResult displays the frame this task grabs.
                paused = true;
                new SeekFrameTask().execute(position);
            }
        });

        //CREATE TOUCH LISTENER (VIDEO VIEW)
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (videoView.isPlaying())
                    pauseAndGrab();
                else
                    play();

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        };

        videoView.setOnTouchListener(touchListener);
        findViewById(R.id.controlBarLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the control bar.
                return true;
            }
        });

        // Disabled until showFrame runs, because stepping needs a decoded frame to continue from.
        nextFrameButton.setEnabled(false);
        nextFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells grabFrame to decode the frame after the last one read instead of
                // seeking by time.
                new SeekFrameTask().execute(-1);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (videoView.isPlaying())
                    pauseAndGrab();
                else
                    play();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                //SET ORIENTATION TO MATCH VIDEO
                if (DurationFormatter.isTablet(VideoFrameGrabber.this)) {
                    // On tablets only, the orientation is locked to the video's shape: taller than
                    // wide gives portrait, and square or wider gives landscape.
                    if (mp.getVideoHeight() > mp.getVideoWidth())
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                //ADJUST VIDEO SIZE
                videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                // The seek bar range is the duration in milliseconds, so its progress can go
                // straight to seekTo and readFrameAt.
                seekBar.setMax(mp.getDuration());

                play();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });

        // Starts preparation; onPrepared above runs once the player is ready and starts playback.
        videoView.setVideoPath(videoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        paused = false;

        //RELEASE BITMAP
        frameBitmap = null;

        //STOP TICKER AND CLOSE DECODER (null when init returned early)
        if (handler != null) handler.removeCallbacks(playbackTicker);
        // The lock is the one grabFrame holds, so the decoder cannot be closed in the middle of a
        // background decode.
        synchronized (this) {
            if (decoder != null) decoder.close();
        }
    }

    private void play() {

        // Hides the still frame so the moving video is visible again and next-frame is disabled.
        hideFrame();

        videoView.start();
        videoView.requestFocus();

        paused = false;

        playPauseButton.setImageResource(R.drawable.ic_action_av_pause);

        //START PLAYBACK TICKER
        handler.postDelayed(playbackTicker, 300);
    }

    private void pause() {

        videoView.pause();
        // Records where playback stopped, so pauseAndGrab can decode the frame at that time.
        position = videoView.getCurrentPosition();

        paused = true;

        playPauseButton.setImageResource(R.drawable.ic_action_av_play);
    }

    private void pauseAndGrab() {

        pause();

        new SeekFrameTask().execute(position);
    }

    private void hideFrame() {

        // Both methods check frameShown first, so repeated calls change nothing.
        if (frameShown) {

            nextFrameButton.setEnabled(false);
            nextFrameButton.setImageResource(R.drawable.ic_action_av_next_disabled);

            frameView.setVisibility(View.GONE);
            frameShown = false;
        }
    }

    private void showFrame() {

        if (!frameShown) {

            nextFrameButton.setEnabled(true);
            nextFrameButton.setImageResource(R.drawable.ic_action_av_next);

            frameView.setVisibility(View.VISIBLE);
            frameShown = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //DEFINE MENU
        getMenuInflater().inflate(R.menu.video_frame_grabber_menu, menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.menu_save_frame:

                //ONLY A SHOWN FRAME CAN BE SAVED
                if (!frameShown) {
                    MessageDialog.newInstance(
                            getString(R.string.select_frame),
                            getString(R.string.please_pause_and_select_a_frame_to_save),
                            true, false)
                            .show(getSupportFragmentManager(), "genericDialog");
                } else {
                    //SAVE FRAME
                    new SaveFrameTask().execute();
                }

                break;

            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns true only if the decoder opens the file and gives a frame buffer for its video
     * stream. decoder is assigned even when opening fails, so onDestroy still closes it.
     */
    private boolean openVideo() {

        //LOAD FFMPEG LIBRARIES
        FFmpegLoader.load();

        videoInfo = new VideoInfo();

        //INITIALIZE FFMPEG DECODER
        decoder = new FFmpegDecoder();

        if (decoder.open(videoPath)) {

            //GET VIDEO INFO
            decoder.readInfo(videoInfo);

            //GET FRAME BUFFER
            frameBuffer = decoder.getFrameBuffer(decoder.getVideoStream());

            if (frameBuffer != null) {

                //ALLOCATE OUTPUT BUFFER
                shortBuffer = ByteBuffer.allocateDirect(frameBuffer.getSize()).asShortBuffer();

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Runs on AsyncTask threads, and synchronized keeps grabs from overlapping each other or the
     * decoder close in onDestroy. Returns null when no frame could be read.
     */
    private synchronized Bitmap grabFrame(int selectedFrameTimeMs) {

        boolean success;

        //GRAB NEXT FRAME
        if (selectedFrameTimeMs == -1)
            success = decoder.readNextFrame(frameBuffer);

            //GRAB BY FRAME TIMESTAMP
        else
            success = decoder.readFrameAt(frameBuffer, selectedFrameTimeMs);

        //FRAME FOUND
        if (success) {

            //COPY FRAME INTO IMAGE
            frameBuffer.copyTo(shortBuffer);
            // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound to
            // the start first.
            shortBuffer.position(0);

            // Allocated once at the decoder's frame size and reused by later grabs.
            // A rotated video leaves frameBitmap as the rotated copy, so it gets a new one.
            if (frameBitmap == null || videoInfo.getRotation() % 360 != 0)
                frameBitmap = Bitmap.createBitmap(frameBuffer.getWidth(), frameBuffer.getHeight(), Bitmap.Config.RGB_565);

            frameBitmap.copyPixelsFromBuffer(shortBuffer);

            // Normalizes the rotation before it is used: for example, 450 becomes 90, and 360
            // becomes 0, which means no rotation.
            int videoRotation = videoInfo.getRotation() % 360;

            //ROTATE FRAME TO MATCH VIDEO ROTATION
            if (videoRotation != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(videoRotation);

                // Makes a new, rotated bitmap; with 90 degrees, a 1280x720 frame becomes 720x1280.
                frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
            }
        }

        //FRAME NOT FOUND
        else
            frameBitmap = null;


        return frameBitmap;
    }

    //TASK TO EXPORT FRAME AND SAVE IT TO FILE
    public class SaveFrameTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... data) {
            return saveFrame(data);
        }

        @Override
        protected void onPostExecute(String filePath) {
            showSaveResult(filePath);
        }

        protected String saveFrame(Void... data) {

            //SAVE FRAME TO FILE
            FileRenamer writer = new FileRenamer(VideoFrameGrabber.this);
            // Writes whatever frameBitmap holds at that moment, which is the last grabbed frame.
            return writer.saveBitmap(videoPath, frameBitmap);
        }

        protected void showSaveResult(String mediaPath) {

            progressBar.setVisibility(View.GONE);

            if (mediaPath != null)
                Toast.makeText(VideoFrameGrabber.this, "Frame saved to your Gallery: " + mediaPath, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(VideoFrameGrabber.this, "ERROR Could not save the frame.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each execute grabs one frame; the single value passed is either a time in milliseconds or -1
     * for the next frame.
     */
    private class SeekFrameTask extends AsyncTask<Integer, Void, Bitmap> {

        private int frameTimeMs;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Integer... data) {
            return seekFrame(data);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showSeekResult(result);
        }

        protected Bitmap seekFrame(Integer... data) {

            frameTimeMs = data[0];

            //GRAB FRAME
            return grabFrame(frameTimeMs);
        }

        protected void showSeekResult(Bitmap frame) {

            //COMPLETE TASK
            progressBar.setVisibility(View.GONE);

            // If the user resumed playback while decoding ran, the result is dropped and the
            // overlay stays hidden.
            if (paused) {

                //DISPLAY FRAME
                frameView.setImageBitmap(frame);
                showFrame();
            }
        }
    }

    private class PlaybackTicker implements Runnable {
        public void run() {
            // Reposts itself every 300 ms only while the video plays, so pausing stops the ticker
            // without removing callbacks.
            if (videoView.isPlaying()) {
                int currentPosition = videoView.getCurrentPosition();
                // Fires onProgressChanged with fromUser false, which updates position without
                // seeking.
                seekBar.setProgress(currentPosition);

                handler.postDelayed(this, 300);
            }
        }
    }
}
