/*
 * Builds the About box from the installed package's version name and the app name string, and
 * appends a purchase line when that name lacks "Pro". A Rate button logs an analytics event and
 * opens the store page for this package's own id. A Buy button is added under the same "Pro" test;
 * it logs a different event and opens a fixed store listing. The package info fetched in
 * onCreateDialog is kept in a field because the Rate listener reads its package name later, when
 * it is clicked.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.ffmpeg.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutDialog extends DialogFragment
{
    private PackageInfo packageInfo;
    private String versionName;
    private String appName;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try
        {
            // Looks up this app's own package by name. The flag only asks for meta-data as well,
            // which nothing here reads.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        versionName = packageInfo.versionName;
        appName = getString(R.string.app_name);
        String title = appName;
        // For example, a versionName of "2.1" gives the version label, then ": 2.1", then a blank
        // line and the about text.
        String message = getString(R.string.version) + ": " + versionName;
        message += "\n\n" + getString(R.string.about_text);
        // The free edition also advertises the Pro version
        if (!appName.contains("Pro"))
        {
            message += getString(R.string.remove_ads_buy_pro);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(getString(R.string.rate_5_stars), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialogInterface, int i)
            {
                FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_about_rate_app", null);
                Intent rateThisAppIntent = new Intent(Intent.ACTION_VIEW);
                // The link is built from the looked-up package name, so each edition points at its
                // own listing.
                rateThisAppIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageInfo.packageName));
                getActivity().startActivity(rateThisAppIntent);
            }
        });
        // Same test as the message text, so the Buy button appears only alongside the purchase
        // line.
        if (!appName.contains("Pro"))
        {
            builder.setNeutralButton(getString(R.string.buy_pro), new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialogInterface, int i)
                {
                    FirebaseAnalytics.getInstance(getContext()).logEvent("vidtrim_about_buy_pro", null);
                    Intent buyVidTrimProIntent = new Intent(Intent.ACTION_VIEW);
                    buyVidTrimProIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.VidTrimPro&referrer=utm_source%3DVidTrim%26utm_medium%3DaboutDialog"));
                    getActivity().startActivity(buyVidTrimProIntent);
                }
            });
        }

        return builder.create();
    }
}
