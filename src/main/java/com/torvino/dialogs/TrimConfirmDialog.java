package com.torvino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirms overwriting the original before trimming. Yes goes to TrimOverwriteListener and Cancel
 * only dismisses.
 */
public class TrimConfirmDialog extends DialogFragment {

    public TrimConfirmDialog(){

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Overwrite Warning!");
        builder.setMessage("Are you sure to trim and overwrite the original video?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Yes", new TrimOverwriteListener(this)); 

        return builder.create();
    }
}
