package com.torvino.VidTrimPro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvino.base.BaseActivity;
import com.torvino.events.PlaybackEvents;
import com.torvino.export.EffectHelper;
import com.torvino.export.ExportLauncher;
import com.torvino.layout.ActivityLayout;
import com.torvino.media.FramePreviewLoader;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.dialogs.ExportOptionsDialog;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Previews one effect at a time on a single frame of a video opened through ACTION_VIEW, then
 * hands the chosen effect and export options to an export. Only file URIs give a path here; any other
 * scheme leaves videoPath null and the activity finishes.
 */
public class VideoEffects extends BaseActivity {

    private Uri videoUri;
    private String videoPath;

    private ProgressBar progressBar;
    private TextView cantPreviewText;
    private ImageView previewView;
    private LinearLayout effectsGallery;
    private View selectedView;

    private int effectId;
    private int intensity = 10;
    private int frameSizeIndex, qualityIndex;

    private ActivityLayout layoutHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ACTIVATE EVENT BUS
        EventBus.getDefault().register(this);

        //CHECK PERMISSIONS
        if (!PermissionsChecker.ensureStoragePermission(this)) return;

        if (!IconChecker.check(this, R.drawable.ic_launcher_high)) return;

        //CHECK STORAGE
        if (!new StorageChecker(this).check()) return;

        //PROCEED WITH ACTIVITY INITIALIZATION
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //DEACTIVATE EVENT BUS
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    protected void init() {

        //SET DESIGN AND UI VIEWS
        layoutHelper = new ActivityLayout(this, R.layout.video_effects);

        //CHECK INTENT AND GET VIDEO DATA
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            //GET VIDEO URI
            videoUri = intent.getData();

            //GET VIDEO FILE PATH
            if(videoUri.getScheme().equals("file")) {

                //SET VIDEO PATH
                videoPath = videoUri.getPath();

                //GET CANONICAL PATH IF NEEDED (if symlinks or relative paths, etc)
                try {
                    // This resolves symlinks and relative segments. On IOException the raw URI
                    // path is kept.
                    String canonicalPath = new File(videoPath).getCanonicalPath();
                    if (!canonicalPath.equals(videoPath))
                        videoPath = canonicalPath;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } else {
            Log.e("VidTrim.Effects", "Unknown action, exiting");
            finish();
            return;
        }

        // Reached for non-file schemes, since only the file branch above sets videoPath.
        if (videoPath == null) {
            Log.e("VidTrim.Effects", "Unknown data, exiting");
            finish();
            return;
        }

        //ADJUST TOOLBAR WITH ARROW
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        previewView = (ImageView) findViewById(R.id.effectPreview);
        cantPreviewText = (TextView) findViewById(R.id.textViewCantPreview);

        //CREATE AND SETUP SEEK-BAR
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        // The slider starts at the default intensity of 10, so it matches the first preview.
        seekBar.setProgress(intensity);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Intensity is read and a preview requested only when the thumb is released, which
                // gives one frame load per drag instead of one per progress step.
                intensity = seekBar.getProgress();
                applyEffect(effectId, videoPath, intensity);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        addEffectItems();

        // Effect 0 matches the "no effect" item and the field's default. An export with nothing
        // selected also uses 0.
        applyEffect(0, videoPath, intensity);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Call order sets gallery order. The second argument is the effect id given to EffectHelper,
     * not a position, so the ids are not sequential.
     */
    private void addEffectItems() {

        addEffectItem(R.drawable.no_effect, 0);
        addEffectItem(R.drawable.gray_effect, 3);
        addEffectItem(R.drawable.luma_effect, 2);
        addEffectItem(R.drawable.vintage_effect, 20);
        addEffectItem(R.drawable.vignette_effect, 11);
        addEffectItem(R.drawable.xross_pro_effect, 19);
        addEffectItem(R.drawable.blur_effect, 7);
        addEffectItem(R.drawable.sharpen_effect, 21);
        addEffectItem(R.drawable.negate_effect, 1);
        addEffectItem(R.drawable.swapuv_effect, 8);
        addEffectItem(R.drawable.edge_detect_effect, 6);
    }

    private void addEffectItem(int iconResId, final int effectNameId) {

        // The gallery is looked up once, on the first item, and reused for the rest.
        if(effectsGallery == null)
            effectsGallery = (LinearLayout) findViewById(R.id.effectsGallery);

        View rowView = getLayoutInflater().inflate(R.layout.effect_item, null);

        TextView textView = (TextView) rowView.findViewById(R.id.textView);
        textView.setText(EffectHelper.getName(effectNameId));

        final ImageView imageView = (ImageView)rowView.findViewById(R.id.effectPreview);
        imageView.setImageResource(iconResId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one item carries the highlight; the previous one is cleared first.
                if(selectedView != null) selectedView.setBackgroundResource(R.color.transparent);
                selectedView = v;
                selectedView.setBackgroundResource(R.drawable.effect_item_background_shape);
                // The id is stored so that later intensity changes and the export use this effect.
                effectId = effectNameId;
                applyEffect(effectId, videoPath, intensity);
            }
        });

        effectsGallery.addView(rowView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //DEFINE MENU
        getMenuInflater().inflate(R.menu.vid_effects_menu, menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.menu_save:
                new ExportOptionsDialog().show(getSupportFragmentManager(), "exportOptionsDialog");
                break;

            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Subscribe
    public void onEvent(PlaybackEvents.ExportOptionsEvent event) {
        if(event == null) return;

        // The export options come from the export dialog and go to EffectHelper below.
        frameSizeIndex = event.frameSizeIndex;
        qualityIndex = event.qualityIndex;

        //LAUNCH VIDEO EFFECTS
        Intent progressIntent = new Intent(this, ProgressActivity.class);
        progressIntent.putExtra("title", getString(R.string.transcoding));
        progressIntent.putExtra("path", videoPath);
        startActivity(progressIntent);

        // LOG EFFECT SELECTION
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The event name is the effect name with a prefix, e.g. "filter_" followed by what
        // EffectHelper.getName returns for the id.
        firebaseAnalytics.logEvent("filter_" + EffectHelper.getName(effectId), null);

        //APPLY EFFECT
        ExportLauncher launcher = new ExportLauncher(this);
        EffectHelper effectHelper = new EffectHelper(frameSizeIndex, qualityIndex);
        effectHelper.effectId = effectId;
        // The launcher gets the same progress intent that was just started, plus the screen to
        // open afterwards.
        launcher.launch(progressIntent, new Intent(this, VideoDetails.class), videoPath, effectHelper);

        // The activity closes so that going back after the export skips this screen.
        finish();
    }

    public void applyEffect(int effectId, String videoPath, int intensity) {

        // The parameters shadow the fields of the same names. setIdle(false) shows the spinner and
        // disables every gallery item until ThumbnailReadyEvent arrives, so only one preview load
        // runs at a time.
        cantPreviewText.setVisibility(View.GONE);
        setIdle(false);

        //PREPARE PREVIEW LOADER
        FramePreviewLoader previewLoader = new FramePreviewLoader(this);

        //GET ACTUAL VIEW SIZE FOR PREVIEWING THE IMAGE
        int maxFrameDimension = getResources().getDimensionPixelSize(R.dimen.videoFrameSizeInDetails);

        //LOAD AND PREVIEW VIDEO FRAME
        previewLoader.load(videoPath, effectId, intensity, maxFrameDimension);
    }

    private void showPreview(Bitmap previewBitmap) {

        //DISPLAY IMAGE
        previewView.setImageBitmap(previewBitmap);
        setIdle(true);
    }

    /**
     * true means loading is done: the spinner is hidden and items are enabled. false means the
     * opposite.
     */
    private void setIdle(boolean idle){
        if(idle)
            progressBar.setVisibility(View.GONE);
        else
            progressBar.setVisibility(View.VISIBLE);

        //ENABLE OR DISABLE gallery elements
        ImageView imageView;
        for(int i = 0, items = effectsGallery.getChildCount(); i<items; i++) {
            imageView = (ImageView)effectsGallery.getChildAt(i).findViewById(R.id.effectPreview);
            imageView.setEnabled(idle);
        }
    }

    /**
     * Runs on the main thread because it touches views. Both branches call setIdle(true), so the
     * gallery is re-enabled even when no preview could be made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PlaybackEvents.ThumbnailReadyEvent event) {
        if(event.bitmap != null) {
            showPreview(event.bitmap);
        }

        //GENERATION OF PREVIEW FAILED
        else {
            cantPreviewText.setVisibility(View.VISIBLE);
            setIdle(true);
        }

    }

}
