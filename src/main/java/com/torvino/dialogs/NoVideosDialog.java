/*
 * A dialog fragment that tells the user no videos were found, choosing between three messages by
 * storage state, and that cannot be dismissed with Back. Its single Ok button is handled by a
 * NoVideosOkListener that gets this fragment.
 */
package com.torvino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import java.io.File;

public class NoVideosDialog  extends DialogFragment {
    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public NoVideosDialog(){
        
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Warning");

        String message = "No videos were found. Please record some videos and return back.";

        // The /emmc check comes first, so it wins even when external storage is also unmounted;
        // only when it is absent and storage is not mounted does the mount message replace the
        // default.
        if (new File("/emmc").exists()) {
            message = "No videos were found in SD card. ";
            message += "Some HTC devices have a buggy internal storage implementation. ";
            message += "Please store your videos in SD card and restart the application.";
        }else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            message = "Storage not mounted. If the device is in USB Storage mode, please disconnect it from USB and restart the application.";        	
        }

        builder.setMessage(message);

        builder.setCancelable(false);
        // The fragment's own flag decides whether Back dismisses the dialog.
        setCancelable(false);
        builder.setNegativeButton("Ok", new NoVideosOkListener(this));
        
        return builder.create();
    }    

}
