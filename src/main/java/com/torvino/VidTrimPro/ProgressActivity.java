/*
 * Registers on the default EventBus for its whole lifetime and copies each ProgressEvent's percent
 * into the bar and the text. It reacts once to the sticky ExportFinishedEvent. With no output path
 * it shows a failure dialog and stays open. Otherwise it starts the event's next intent, or plays
 * the output as audio when there is none, and then finishes.
 */
package com.torvino.VidTrimPro;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvino.base.BaseActivity;
import com.torvino.events.PlaybackEvents;
import com.torvino.ui.dialogs.MessageDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the running export under the "title" extra, then opens its result and closes, or says
 * that it failed.
 */
public class ProgressActivity extends BaseActivity {

    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_activity);
        ((TextView) findViewById(R.id.progressTitle)).setText(getIntent().getStringExtra("title"));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);
        // A finished event already posted as sticky is delivered during registration, so an export
        // that ended before this screen opened still closes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PlaybackEvents.ProgressEvent event) {
        progressBar.setProgress(event.percent);
        progressText.setText(event.percent + "%");
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(PlaybackEvents.ExportFinishedEvent event) {
        // Removing the sticky event stops it from being delivered again to a later registration,
        // such as this activity recreated after a rotation.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.outputPath == null) {
            MessageDialog.newInstance(getString(R.string.export_failed_title), getString(R.string.export_failed),
                    false, true).show(getSupportFragmentManager(), "exportFailedDialog");
            return;
        }
        if (event.next != null) {
            startActivity(event.next);
        } else {
            // A null next intent marks audio output, so the file itself is played.
            MediaActions.launchAction(this, MediaActions.Action.PLAY_AUDIO, event.outputPath);
        }
        finish();
    }
}
