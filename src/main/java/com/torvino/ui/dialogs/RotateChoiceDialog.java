/*
 * Asks how to rotate a video. A toggle picks rotation by re-encoding or a quick rotation, and a
 * description text is swapped to match. The Rotate button reports the toggle's state to the host
 * through RotateListener. The host activity is cast to that listener on attach; if the cast fails,
 * the error is only printed and Rotate just closes the dialog.
 */
package com.torvino.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvino.ffmpeg.R;

public class RotateChoiceDialog extends DialogFragment
{
    private RotateListener listener;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (RotateListener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.rotate_choice_dialog, null);
        builder.setView(view);

        final ToggleButton button = (ToggleButton) view.findViewById(R.id.encodeToggle);
        final TextView descriptionText = (TextView) view.findViewById(R.id.descriptionText);
        // This fires only on changes, so until the first toggle the description is whatever the
        // layout sets.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    descriptionText.setText(R.string.rotate_by_encoding_description);
                }
                else
                {
                    descriptionText.setText(R.string.rotate_quick_description);
                }
            }
        });

        builder.setTitle(R.string.rotate_options);
        builder.setPositiveButton(R.string.rotate, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                if (listener != null)
                {
                    // true means rotate by re-encoding, matching the description shown for the
                    // checked state.
                    listener.onRotateChosen(button.isChecked());
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Back and outside taps close the dialog without calling the listener, like Cancel.
        builder.setCancelable(true);

        return builder.create();
    }

    public interface RotateListener
    {
        void onRotateChosen(boolean encode);
    }
}
