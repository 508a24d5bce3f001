/*
 * Shows frame size and quality spinners built by ExportOptionsViewFactory. On Export, it posts an
 * ExportOptionsEvent on the default EventBus carrying both selected positions. Whether the build
 * counts as Pro is decided from the app name string. That flag is passed to the view factory and,
 * when false, adds a button that opens a store listing for the upgrade. The spinners are kept in
 * fields so the Export listener can read their selections when it fires.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.R;
import com.torvino.ui.views.ExportOptionsViewFactory;

import org.greenrobot.eventbus.EventBus;

public class ExportOptionsDialog extends DialogFragment
{
    private Spinner frameSizeSpinner;
    private Spinner qualitySpinner;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        boolean isPro = false;
        String appName = getString(R.string.app_name).toLowerCase();
        // The name is lowercased first, so "My App Pro" becomes "my app pro" and matches "pro".
        // Any name containing "movie" also counts as Pro.
        if (appName.contains("pro") || appName.toLowerCase().contains("movie"))
        {
            isPro = true;
        }
        View view = ExportOptionsViewFactory.createView(activity, getFragmentManager(), isPro);
        builder.setView(view);
        frameSizeSpinner = (Spinner) view.findViewById(R.id.videoFrameSize);
        qualitySpinner = (Spinner) view.findViewById(R.id.videoQuality);

        builder.setTitle(getString(R.string.export_options));
        builder.setPositiveButton(R.string.export, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                // The event carries raw spinner indices, for example 0 for the first entry in each
                // list, not sizes or quality values.
                EventBus.getDefault().post(new PlaybackEvents.ExportOptionsEvent(frameSizeSpinner.getSelectedItemPosition(), qualitySpinner.getSelectedItemPosition()));
            }
        });
        // Free builds put the purchase button in the negative slot. With setCancelable(true)
        // below, back and outside taps still close the dialog without exporting.
        if (!isPro)
        {
            builder.setNegativeButton(R.string.buy_pro, new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int id)
                {
                    Intent buyVidTrimProIntent = new Intent(Intent.ACTION_VIEW);
                    buyVidTrimProIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.VidTrimPro&referrer=utm_source%3DVidTrim%26utm_medium%3DexportOptionsDialog"));
                    getActivity().startActivity(buyVidTrimProIntent);
                }
            });
        }
        builder.setCancelable(true);

        return builder.create();
    }
}
