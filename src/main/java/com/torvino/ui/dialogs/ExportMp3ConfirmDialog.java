/*
 * Lets the user confirm saving a clip's audio as MP3 and edit its title before handing the choice
 * to the host activity. The path, title and start and end times in milliseconds come from the
 * arguments, or from saved state after recreation. They pass unchanged to
 * ExportMp3Listener.onConfirm, together with the edited title. The host is cast to that listener
 * on attach; if the cast fails, the error is only printed and confirming calls nothing.
 */
package com.torvino.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torvino.ffmpeg.R;
import com.torvino.utils.FileName;

public class ExportMp3ConfirmDialog extends DialogFragment
{
    private String path;
    private String title;
    private long startMs;
    private long endMs;
    private ExportMp3Listener listener;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The listener is the host activity itself, so it is reattached on every attach,
            // including after recreation.
            listener = (ExportMp3Listener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        Log.d("VidTrim", "ExportMp3ConfirmationDialog.onSaveInstanceState");
        // These keys match the ones restoreArguments reads, so saved state and arguments are
        // interchangeable.
        outState.putString("path", path);
        outState.putString("title", title);
        outState.putLong("start", startMs);
        outState.putLong("end", endMs);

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

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_extract_mp3_confirmation, null);
        final EditText titleEditText = (EditText) dialogView.findViewById(R.id.titleEditText);
        titleEditText.setText(title);
        builder.setTitle(R.string.save_mp3);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save_mp3, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                // The typed text replaces the field before the callback, so the listener receives
                // what the user entered, even an empty string.
                title = titleEditText.getText().toString();
                if (listener != null)
                {
                    listener.onConfirm(path, title, startMs, endMs);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    private void restoreArguments(Bundle arguments)
    {
        path = arguments.getString("path");
        title = arguments.getString("title");
        // Without a "title" entry, the title defaults to the name FileName derives from the path.
        if (title == null)
        {
            title = new FileName(path).getName();
        }
        // Missing times read as 0, so a bundle without them reports a 0–0 range.
        startMs = arguments.getLong("start", 0);
        endMs = arguments.getLong("end", 0);
    }

    /**
     * Implemented by the host activity and called once per confirmation, with the path and times
     * exactly as the dialog received them.
     */
    public interface ExportMp3Listener
    {
        void onConfirm(String path, String title, long startMs, long endMs);
    }
}
