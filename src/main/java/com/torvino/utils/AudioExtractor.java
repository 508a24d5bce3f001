package com.torvino.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torvino.ui.dialogs.ExportMp3ConfirmDialog;

/**
 * Starts an MP3 export by asking the user to confirm it. The host activity implements
 * ExportMp3ConfirmDialog.ExportMp3Listener to receive the confirmation.
 */
public class AudioExtractor {

    /**
     * start and end are in milliseconds; 0 and 0 mean the whole video.
     */
    public static void extract(FragmentActivity activity, String path, long start, long end) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putLong("start", start);
        args.putLong("end", end);

        ExportMp3ConfirmDialog dialog = new ExportMp3ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "exportMp3ConfirmDialog");
    }
}
