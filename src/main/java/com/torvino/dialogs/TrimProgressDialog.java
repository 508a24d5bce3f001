/*
 * A dialog fragment showing a spinner with the trimming message while a trim runs. Back and
 * outside touches cannot dismiss it; only its Cancel button can, through a TrimCancelListener.
 */
package com.torvino.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.VidTrimPro.R;

public class TrimProgressDialog extends DialogFragment {

    private ProgressDialog progressDialog;

    public TrimProgressDialog(){
        // The fragment's own flag is set as well as the dialog's below, so Back cannot dismiss it.
        this.setCancelable(false);
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(this.getString(R.string.trimming));
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new TrimCancelListener(this));

        return progressDialog;
    }
    

}
