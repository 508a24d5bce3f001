/*
 * A DialogFragment that asks before a trim overwrites the original video. Yes calls onTrimOriginal
 * on the host activity when that activity implements TrimOriginalListener.
 */
package com.torvino.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirms overwriting the original before trimming. Yes calls the host's onTrimOriginal and Cancel
 * only dismisses.
 */
public class TrimOriginalDialog extends DialogFragment {

    /**
     * Fragments are recreated through a public no-argument constructor, so this one must stay.
     */
    public TrimOriginalDialog(){

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Overwrite Warning!");
        builder.setMessage("Are you sure to trim and overwrite the original video?");
        // With a null listener, Cancel only dismisses the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A host that does not implement the listener gets nothing when Yes is pressed.
                if (getActivity() instanceof TrimOriginalListener) {
                    ((TrimOriginalListener) getActivity()).onTrimOriginal();
                }
            }
        });

        return builder.create();
    }

    public interface TrimOriginalListener {
        void onTrimOriginal();
    }
}
