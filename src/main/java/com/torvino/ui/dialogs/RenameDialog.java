/*
 * Lets the user rename a video. The current path comes from the arguments or saved state, and the
 * edit field starts with the name FileName derives from it. Confirming asks FileRenamer to rename
 * the file and shows RenameErrorDialog if that returns false. In either case, the host activity is
 * then told the typed name if it implements RenameListener.
 */
package com.torvino.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torvino.ffmpeg.R;
import com.torvino.export.FileRenamer;
import com.torvino.utils.FileName;

public class RenameDialog extends DialogFragment
{
    private String path;
    private RenameListener listener;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement RenameListener to be notified; otherwise the cast
            // error is only printed and listener stays null.
            listener = (RenameListener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Kept under "path", the key restoreArguments reads, so a recreated dialog renames the
        // same file.
        outState.putString("path", path);
        super.onSaveInstanceState(outState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            restoreArguments(savedInstanceState);
        }
        else
        {
            restoreArguments(getArguments());
        }

        final FragmentActivity activity = getActivity();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.video_rename, null);
        final EditText nameEditText = (EditText) dialogView.findViewById(R.id.newVideoName);
        nameEditText.setText(new FileName(path).getName());
        builder.setView(dialogView);
        builder.setTitle(R.string.menu_rename);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.menu_rename, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                FileRenamer fileRenamer = new FileRenamer(getActivity());
                // rename returns false on failure, and only then is the error dialog shown.
                if (!fileRenamer.rename(path, nameEditText.getText().toString()))
                {
                    new RenameErrorDialog().show(getFragmentManager(), "renameErrorDialog");
                }

                // Runs after the rename attempt whatever its result, passing the typed name rather
                // than a full path.
                if (listener != null)
                {
                    listener.onRenamed(nameEditText.getText().toString());
                }
            }
        });

        return builder.create();
    }

    private void restoreArguments(Bundle arguments)
    {
        path = arguments.getString("path");
    }

    /**
     * Called from the Rename button with the name exactly as typed in the edit field.
     */
    public interface RenameListener
    {
        void onRenamed(String name);
    }
}
