/*
 * Plays a video from a VIEW intent in a `VideoView` held by a `RelativeLayout`. The content or
 * file URI is first turned into a canonical path. Four click handlers replace the view's layout
 * params to fill and centre it, or to pin it to the top or bottom edge. The edit menu item hands
 * the path to the details screen and closes this one. `setUp` runs only after the permission, icon
 * and storage checks pass, and any action other than VIEW finishes the activity.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvino.base.BaseActivity;
import com.torvino.layout.ActivityLayout;
import com.torvino.ui.dialogs.CantPlayVideoDialog;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;
import com.torvino.permissions.PermissionsChecker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class VideoSquarer extends BaseActivity {
    private ActivityLayout activityLayout;
    /**
     * The three buttons are looked up in `setUp`, but no listeners are attached to them in this
     * class.
     */
    private TextView fitButton;
    private TextView fitTopButton;
    private TextView fitBottomButton;
    private VideoView videoView;

    private String filePath;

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
        activityLayout = new ActivityLayout(this, R.layout.video_squarer);

        Intent intent = getIntent();
        // Set first, so every exit below leaves `RESULT_FIRST_USER` as the result unless something
        // later changes it.
        setResult(RESULT_FIRST_USER);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri inputUri = intent.getData();
            // Content URIs go through FileUtils.getPath and file URIs use their path directly; any
            // other scheme leaves filePath null.
            if (inputUri.getScheme().equals("content")) {
                filePath = FileUtils.getPath(this, inputUri);
            } else if (inputUri.getScheme().equals("file")) {
                filePath = inputUri.getPath();
            }

            //Resolve path in case it is a symlink.
            if (filePath != null) {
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

            // Returning here leaves `videoView` unset, so the fit handlers and playback are never
            // reached.
            if (filePath == null) {
                new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
                return;
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            videoView = (VideoView) findViewById(R.id.videoView);
            fitButton = (TextView) findViewById(R.id.fit);
            fitTopButton = (TextView) findViewById(R.id.fitTop);
            fitBottomButton = (TextView) findViewById(R.id.fitBottom);

            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setVideoPath(filePath);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.start();
        } else {
            Log.e("Torvino.Player", "Unknown action, exiting");
            finish();
            return;
        }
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
                MediaActions.launchAction(this,
                        MediaActions.Action.SHOW_DETAILS_VIDEO, filePath);
                // The screen finishes after launching the details screen, so Back does not return
                // here.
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

    /**
     * Each handler builds fresh params, so any rule from an earlier tap, such as top alignment, is
     * dropped. Here the view fills both dimensions and is centred. The params type means the
     * view's parent must be a `RelativeLayout`.
     */
    public void onFitFullClicked(View view) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Again fills both dimensions and is centred in the parent, starting from new params.
     */
    public void onFitClicked(View view) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Fills both dimensions with the view's top edge pinned to the parent's top, replacing any
     * earlier centring or bottom rule.
     */
    public void onFitTopClicked(View view) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Fills both dimensions with the view's bottom edge pinned to the parent's bottom, replacing
     * any earlier rule.
     */
    public void onFitBottomClicked(View view) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoView.setLayoutParams(layoutParams);
    }
}
