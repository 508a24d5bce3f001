package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

/**
 * Tells the user that the selection covers the whole video, so there is nothing to trim.
 */
public class TrimWarningDialog extends DialogFragment
{
    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.trim_selection_is_whole_video);
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }
}
