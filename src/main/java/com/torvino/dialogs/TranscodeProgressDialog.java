/*
 * A dialog fragment wrapping a horizontal progress bar for transcoding, which neither Back nor
 * touch can dismiss. Callers set the maximum and current value through its two setters, and its
 * Cancel button goes to a TranscodeCancelListener.
 */
package com.torvino.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TranscodeProgressDialog extends DialogFragment {

    private ProgressDialog progressDialog;

    public TranscodeProgressDialog(){
        this.setCancelable(false);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState){

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Transcoding");
        progressDialog.setMessage("Please leave the app in the foreground while transcoding.");
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new TranscodeCancelListener(this));

        return progressDialog;	
    }

    /**
     * progressDialog exists only after onCreateDialog has run; until then it is null, so both
     * setters must wait for the dialog to be created.
     */
    public void setMaxProgress(int maxProgress){
        progressDialog.setMax(maxProgress);
    }

    public void setProgressValue(int progress){
        progressDialog.setProgress(progress);
    }
}
