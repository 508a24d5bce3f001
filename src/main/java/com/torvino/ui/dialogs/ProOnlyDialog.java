/*
 * Tells the user that full HD export needs the Pro edition and offers two choices, each logged to
 * analytics. One opens a store listing to buy it; the other continues at 720p. The fragment is
 * made non-cancelable, so one of these buttons must be chosen.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ProOnlyDialog extends DialogFragment
{
    public ProOnlyDialog()
    {
        setCancelable(false);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getString(R.string.pro_only_feature);
        String message = getString(R.string.full_hd_export_is_pro_only);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message).setCancelable(false);

        // Logs the choice before leaving for the store, so the event is recorded even if the user
        // never comes back.
        builder.setPositiveButton(R.string.buy_pro, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_pro_only_buy_pro", null);
                Intent buyVidTrimProIntent = new Intent(Intent.ACTION_VIEW);
                buyVidTrimProIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.VidTrimPro&referrer=utm_source%3DVidTrim%26utm_medium%3DproOnlyFeatureDialog"));
                getActivity().startActivity(buyVidTrimProIntent);
            }
        });
        // This button's only effect here is logging the event; the dialog then closes.
        builder.setNeutralButton(R.string.use_720p, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_pro_only_use_720p", null);
            }
        });

        return builder.create();
    }
}
