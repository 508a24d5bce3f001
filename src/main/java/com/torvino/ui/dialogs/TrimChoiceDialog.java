/*
 * Offers two trim choices as a list. Trimming the original logs an analytics event and opens
 * TrimOriginalDialog. Saving as a new clip logs another event and calls the host activity's
 * TrimChoiceListener. If the host doesn't implement that listener, the cast error is printed and
 * the second choice does nothing beyond logging.
 */
package com.torvino.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrimChoiceDialog extends DialogFragment
{
    private TrimChoiceListener listener;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (TrimChoiceListener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The order here fixes the indices the switch below tests: 0 is trim original, 1 is save
        // as new clip.
        final CharSequence[] mItems = {getString(R.string.trim_original), getString(R.string.save_as_new_clip)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_your_choice);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(mItems, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
                {
                    case 0:
                        FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_trim_original", null);
                        // Trimming the original goes through a further dialog instead of a
                        // listener call.
                        new TrimOriginalDialog().show(getFragmentManager(), "trimConfirmDialog");
                        break;
                    case 1:
                        FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_save_as_new_file", null);
                        if (listener != null)
                        {
                            listener.onSaveAsNewClip();
                        }
                        break;
                }
            }
        });

        return builder.create();
    }

    /**
     * Implemented by the host activity and called only for the "save as new clip" item.
     */
    public interface TrimChoiceListener
    {
        void onSaveAsNewClip();
    }
}
