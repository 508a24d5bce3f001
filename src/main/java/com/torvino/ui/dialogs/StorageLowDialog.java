/*
 * Warns that storage is low and asks the user to free some. OK finishes the host activity.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

public class StorageLowDialog extends DialogFragment
{
    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_low).setMessage(R.string.free_some_storage).setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                // Finishing the activity is OK's only effect, so the user leaves the current
                // screen rather than continuing with low storage.
                getActivity().finish();
            }
        });

        return builder.create();
    }
}
