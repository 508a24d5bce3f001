package com.torvino.VidTrimPro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VideoDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflates the details layout against the given container without attaching it, and reads
        // no arguments or saved state.
        View view = inflater.inflate(R.layout.video_details_fragment,
                container, false);

        return view;
    }
}
