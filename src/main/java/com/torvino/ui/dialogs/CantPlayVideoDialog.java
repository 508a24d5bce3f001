/*
 * Tells the user a video can't be played. An analytics event is logged each time the dialog is
 * built, and OK closes the hosting activity.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CantPlayVideoDialog extends DialogFragment
{
    public CantPlayVideoDialog()
    {
        // Set in the constructor so back presses and outside taps can't dismiss the fragment's
        // dialog. OK, which finishes the activity, is then the only way out.
        setCancelable(false);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Logged in onCreateDialog, so it fires again whenever the dialog is rebuilt, for example
        // after a configuration change.
        FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_cant_play_video", null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cant_play_video)).setMessage(getString(R.string.cant_play_video_message)).setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                getActivity().finish();
            }
        });

        return builder.create();
    }
}
