/*
 * Plays a single video with a `MediaController`. The video comes either from a VIEW intent's data
 * or from a SEND intent's `EXTRA_STREAM` when the MIME type starts with "video/". `setUp` runs
 * only after the storage permission, icon and storage checks pass. It turns the URI into a
 * canonical file path with `FileUtils.getPath`, then starts playback. The edit menu item hands
 * that path to the details screen and closes the player.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.MediaController;

import com.torvino.base.LicensedActivity;
import com.torvino.layout.ActivityLayout;
import com.torvino.ui.dialogs.MessageDialog;
import com.torvino.utils.VideoViewKeepAspectRatio;
import com.torvino.utils.Logger;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;
import com.torvino.permissions.PermissionsChecker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class VideoPlayer extends LicensedActivity
{
    private static final String TAG = "Torvino.Player";
    private ActivityLayout activityLayout;
    private VideoViewKeepAspectRatio videoView;

    private Uri inputUri;
    private String videoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PermissionsChecker.ensureStoragePermission(this) &&
                IconChecker.check(this, R.drawable.ic_launcher_high) &&
                new StorageChecker(this).check()) {
            setUp();
        }
    }

    private void setUp() {
        activityLayout = new ActivityLayout(this, R.layout.video_player);
        Intent intent = getIntent();
        // Set before the intent is inspected, so every exit path below leaves `RESULT_FIRST_USER`
        // as the result unless something later changes it.
        setResult(RESULT_FIRST_USER);

        String action = intent.getAction();
        String type = intent.getType();

        // A SEND intent whose type is not video leaves `inputUri` null and ends at the
        // not-supported dialog. A SEND without a type falls into the else branch and finishes.
        if (Intent.ACTION_VIEW.equals(action)) {
            inputUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                inputUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }

        if (inputUri != null) {
            Logger.log(Log.DEBUG,
                    TAG, "Opening uri: " + inputUri.toString());
            videoPath = null;
            try {
                // Any exception from the lookup is logged, and `videoPath` stays null.
                videoPath = FileUtils.getPath(this, inputUri);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        if (videoPath != null) {
            //Resolve path in case it is a symlink.
            File file = new File(videoPath);
            // Any failure is logged, and the unresolved path is kept.
            try {
                String candicate = file.getCanonicalPath();
                if (!candicate.equals(videoPath)) {
                    videoPath = candicate;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Returning leaves `videoView` unset, so only the dialog is shown.
        if (videoPath == null) {
            Logger.logException(new Exception("Video path is null! Showing not supported dialog."));
            MessageDialog.newInstance(getString(R.string.not_supported),
                    getString(R.string.not_supported_dialog_message), false, true).
                    show(getSupportFragmentManager(), "notSupportedDialog");
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoView = (VideoViewKeepAspectRatio) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // The video's width and height are only known once the player is prepared. At that point
        // they are passed to the view.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vid_player_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_edit:
                // The screen finishes after launching the details screen, so Back does not return
                // to this player.
                MediaActions.launchAction(this, MediaActions.Action.SHOW_DETAILS_VIDEO, videoPath);
                finish();
                break;

            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                break;

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
