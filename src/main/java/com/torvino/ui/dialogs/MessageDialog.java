/*
 * A generic one-button message box. The title, the message and whether OK should finish the host
 * activity are passed through newInstance, then carried in the arguments and in saved state.
 * Cancelability is set on the fragment by newInstance rather than stored in the bundle.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

public class MessageDialog extends DialogFragment
{
    private String title;
    private String message;
    private boolean shouldFinishActivity;

    /**
     * Create the dialog through this factory: restoreArguments reads this arguments bundle
     * whenever no saved state exists.
     */
    public static MessageDialog newInstance(String title, String message, boolean cancelable, boolean shouldFinishActivity)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("shouldFinishActivity", shouldFinishActivity);

        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setCancelable(cancelable);
        messageDialog.setArguments(args);

        return messageDialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Saved state holds the same three keys as the arguments, so either bundle restores
            // the fields.
            restoreArguments(savedInstanceState);
        }
        else
        {
            restoreArguments(getArguments());
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialogInterface, int i)
            {
                // When the flag is false, OK only dismisses the dialog.
                if (shouldFinishActivity)
                {
                    getActivity().finish();
                }
            }
        });

        return builder.create();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("shouldFinishActivity", shouldFinishActivity);
        super.onSaveInstanceState(outState);
    }

    private void restoreArguments(Bundle arguments)
    {
        title = arguments.getString("title");
        message = arguments.getString("message");
        // A missing flag reads as false, so OK then leaves the activity open.
        shouldFinishActivity = arguments.getBoolean("shouldFinishActivity");
    }
}
