/*
 * A dialog fragment that reports a finished trim or transcode and offers to view the result or
 * close. The operation code and output path travel in the fragment arguments, and onCreateDialog
 * reads them back from there, so the dialog survives being recreated.
 */
package com.torvino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OperationCompletedDialog extends DialogFragment  {

    private int operationType;
    String outputPath;

    /**
     * Used when the framework recreates the fragment; the fields are then filled only from the
     * saved arguments.
     */
    public OperationCompletedDialog(){
    }

    public OperationCompletedDialog(int op, String outputPath){
        this.operationType = op;
        this.outputPath = outputPath;
        // Kept in the arguments too, so a recreated dialog still has them.
        Bundle args = new Bundle();
        args.putInt("operationType", op);
        args.putString("outputPath", outputPath);
        setArguments(args);
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both values are always taken from the arguments, so an instance built with the
        // no-argument constructor needs setArguments before it is shown.
        operationType = getArguments().getInt("operationType");
        outputPath = getArguments().getString("outputPath");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Code 2 means trim and 1 means transcode; any other value leaves the dialog without title
        // or message, though both buttons are still added.
        switch (operationType) {
            case 2:
                builder.setTitle("Trim Completed")
                .setMessage("The trim operation completed succesfully!");
                break;
            case 1:
                builder.setTitle("Transcode Completed")
                .setMessage("The transcode operation completed succesfully!");
                break;
        }

        builder.setCancelable(false);
        builder.setPositiveButton("View Result", new ViewResultListener(this));
        builder.setNegativeButton("Close", new CloseResultListener(this));

        return builder.create();
    }    

}
