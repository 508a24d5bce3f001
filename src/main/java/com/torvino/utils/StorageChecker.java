package com.torvino.utils;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.torvino.ui.dialogs.StorageLowDialog;

/**
 * Shows StorageLowDialog when mounted external storage has no free space. Storage that is not
 * mounted passes: the chooser's empty view tells of it.
 */
public class StorageChecker {
    private final Activity activity;

    public StorageChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean check() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || Environment.getExternalStorageDirectory().getUsableSpace() > 0) {
            return true;
        }
        new StorageLowDialog().show(((FragmentActivity) activity).getSupportFragmentManager(),
                "storageLow");
        return false;
    }
}
