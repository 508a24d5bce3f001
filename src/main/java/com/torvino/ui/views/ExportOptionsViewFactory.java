/*
 * Inflates the export options layout and fills its two spinners: frame sizes from
 * EffectHelper.frameSizes() labelled with a "p" suffix, and three quality levels preselected at
 * medium. The frame size spinner starts at the last size not above 720. In a non-pro build a
 * selection listener sends any choice of 1080 or more back to that start position and shows
 * ProOnlyDialog.
 */
package com.torvino.ui.views;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.torvino.export.EffectHelper;
import com.torvino.ffmpeg.R;
import com.torvino.ui.dialogs.ProOnlyDialog;

/**
 * Builds the export options view: a frame size spinner in EffectHelper.frameSizes() order and a
 * low/medium/high quality spinner. In a free build choosing full HD shows ProOnlyDialog and puts
 * the frame size back to 720p.
 */
public class ExportOptionsViewFactory
{
    private static final int FULL_HD = 1080;
    private static final int HD = 720;

    public static View createView(Context context, final FragmentManager fragmentManager, boolean isPro)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.export_options, null);

        final int[] sizes = EffectHelper.frameSizes();
        ArrayAdapter<String> frameSize = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        frameSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Ends at the last index whose size is at most HD, so with sizes {360, 480, 720, 1080} it
        // is 2; it stays 0 when no size is that small.
        int hdPosition = 0;
        for (int i = 0; i < sizes.length; ++i)
        {
            frameSize.add(sizes[i] + "p");
            if (sizes[i] <= HD)
            {
                hdPosition = i;
            }
        }

        final Spinner frameSizeSpinner = (Spinner) view.findViewById(R.id.videoFrameSize);
        frameSizeSpinner.setAdapter(frameSize);
        frameSizeSpinner.setSelection(hdPosition);

        if (!isPro)
        {
            // A final copy, because the anonymous listener can only capture final locals.
            final int fallbackPosition = hdPosition;
            frameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
                {
                    // Resetting the selection fires onItemSelected again with fallbackPosition.
                    // Its size is at most 720 whenever any size is, so the second call passes this
                    // check.
                    if (sizes[position] >= FULL_HD)
                    {
                        // The selection is put back before the dialog is shown, so the spinner
                        // never rests on a size the build does not allow.
                        frameSizeSpinner.setSelection(fallbackPosition);
                        new ProOnlyDialog().show(fragmentManager, "proOnlyDialog");
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        // Labels are added as low, medium, high, so quality positions 0, 1 and 2 follow that
        // order.
        ArrayAdapter<String> quality = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        quality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quality.add(context.getString(R.string.transcode_quality_low));
        quality.add(context.getString(R.string.transcode_quality_medium));
        quality.add(context.getString(R.string.transcode_quality_high));

        Spinner qualitySpinner = (Spinner) view.findViewById(R.id.videoQuality);
        qualitySpinner.setAdapter(quality);
        // Position 1 is medium.
        qualitySpinner.setSelection(1);

        return view;
    }
}
