/*
 * Holds dialog fragments in a list and shows them on the fragment manager, emptying the list on
 * each resume or call to showPendingDialogs. Because the instance is retained, the list and the
 * paused flag survive activity recreation. The flag is set on pause and destroy and cleared on
 * resume.
 */
package com.torvino.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class QueuedDialogFragment extends Fragment {
    private List<DialogFragment> pendingDialogs;

    private String tag;
    private String label;
    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain across activity creation and destruction, config changes, etc
        setRetainInstance(true);
        tag = "";
        label = null;
        paused = false;
        pendingDialogs = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        Log.d("VidTrim.FragmentState", "onResume");
        showPendingDialogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Log.d("VidTrim.FragmentState", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        paused = true;
        Log.d("VidTrim.FragmentState", "onDestroy");
    }

    /**
     * Dialogs are shown in insertion order, and each is removed before it is shown, so repeated
     * calls never show the same dialog twice.
     */
    public void showPendingDialogs() {
        Log.v("VidTrim.FragmentState", "Trying to show dialogs: " + pendingDialogs.size());
        while (!pendingDialogs.isEmpty()) {
            DialogFragment dialog = pendingDialogs.remove(0);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * True from onPause or onDestroy until the next onResume.
     */
    public boolean isPaused() {
        return paused;
    }
}
