/*
 * Asks the user to confirm deleting one video whose file path arrives in the "path" argument. On
 * Yes, it removes the matching media store row through the content resolver. The path is written
 * to saved state, so a recreated dialog still deletes the same file. When the dialog was shown
 * under the tag "detailsDeleteDialog", the host activity is also finished after the delete.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;
import com.torvino.export.FileRenamer;

public class DeleteConfirmDialog extends DialogFragment
{
    private String path;

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Saved under the same key the arguments use, so restoreArguments can read either bundle.
        outState.putString("path", path);
        super.onSaveInstanceState(outState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // After recreation the saved state is used instead of the arguments; both carry the path
        // under "path".
        if (savedInstanceState != null)
        {
            restoreArguments(savedInstanceState);
        }
        else
        {
            restoreArguments(getArguments());
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_alert_dark);
        builder.setTitle(getActivity().getString(R.string.delete));
        builder.setMessage(getActivity().getString(R.string.confirm_delete));
        builder.setNegativeButton(getActivity().getString(R.string.cancel), null);
        builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                // Targets the row whose DATA column equals the path, within the content URI that
                // FileRenamer picks for that path.
                getActivity().getContentResolver().delete(FileRenamer.getContentUri(path), MediaStore.Video.Media.DATA + "=?",
                        new String[]{path});

                // Deleting from the details screen leaves nothing to show there
                if (getTag().equals("detailsDeleteDialog"))
                {
                    getActivity().finish();
                }
            }
        });

        return builder.create();
    }

    private void restoreArguments(Bundle arguments)
    {
        path = arguments.getString("path");
    }
}
