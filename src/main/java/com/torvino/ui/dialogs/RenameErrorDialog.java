/*
 * Reports that a rename failed, with a single button that only dismisses the dialog.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

public class RenameErrorDialog extends DialogFragment
{
    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.could_not_rename);
        builder.setMessage(R.string.could_not_rename_message);
        // No listener is attached, so the button just closes the dialog.
        builder.setCancelable(false).setPositiveButton("Ok", null);

        return builder.create();
    }
}
