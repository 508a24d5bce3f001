/*
 * Tells the user the app is unlicensed, with one Continue button that just dismisses the dialog.
 * The fragment is made non-cancelable in its constructor, so only that button closes it.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

public class UnlicensedDialog extends DialogFragment
{
    public UnlicensedDialog()
    {
        setCancelable(false);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.unlicensed_dialog_title).setMessage(R.string.unlicensed_dialog_body).setCancelable(false);
        // A null listener means Continue only closes the dialog; nothing else happens here.
        builder.setPositiveButton(R.string.continue_button, null);

        return builder.create();
    }
}
