package com.torvino.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torvino.VidTrimPro.ProgressActivity;
import com.torvino.events.PlaybackEvents;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Waits for the export the app started and plays ProgressActivity's part, as the device would. */
public final class Exports {
    private Exports() {}

    /** Returns the intent ProgressActivity (started with progressIntent) opens when the job ends. */
    public static Intent finish(Intent progressIntent) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        PlaybackEvents.OngoingOperationEvent state;
        while ((state = EventBus.getDefault().getStickyEvent(PlaybackEvents.OngoingOperationEvent.class)) == null || state.status != 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("export did not end");
            }
            Thread.sleep(50);
        }
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class, progressIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        return next;
    }
}
