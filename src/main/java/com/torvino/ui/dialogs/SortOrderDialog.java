package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;

/**
 * Lets the user pick a list sort order. It saves the order to the default shared preferences under
 * "ui.sort.order" as a string holding an index into the UiSortOrderPreferences array.
 */
public class SortOrderDialog extends DialogFragment
{
    private int sortOrder;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The order is stored as a string; the default "0" preselects the first entry, and a
        // non-numeric stored value would throw NumberFormatException here.
        sortOrder = Integer.valueOf(
                sharedPreferences.getString("ui.sort.order", "0"));

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_by);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // For example, picking the third entry and pressing Set stores "2"; commit writes
                // synchronously.
                editor.putString("ui.sort.order", String.valueOf(sortOrder));
                editor.commit();
            }
        });
        // The choice is only kept in memory until the user confirms it
        builder.setSingleChoiceItems(R.array.UiSortOrderPreferences, sortOrder, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                // Only the field changes here; Cancel or dismissing discards the choice.
                sortOrder = which;
            }
        });

        return builder.create();
    }
}
