package com.torvino.VidTrimPro;

import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VideoDetailsFragment extends h {

    @Override
    public View a(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflates the details layout into the given container and reads no arguments or saved
        // state.
        View view = inflater.inflate(R.layout.video_details_fragment,
                container);

        return view;
    }
}
