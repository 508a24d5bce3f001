package com.torvino.VidTrimPro;

import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Saves the FrameGrabber's frame at the given second off the main thread, then closes the saving
 * dialog (11) and shows the error dialog (12) when nothing was saved.
 */
public class SaveFrameTask extends AsyncTask<Integer, Void, String> {

    private final FrameGrabber grabber;

    public SaveFrameTask(FrameGrabber grabber) {
        this.grabber = grabber;
    }

    @Override
    protected String doInBackground(Integer... position) {
        return grabber.saveFrame(position[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        grabber.dismissDialog(11);
        if (path == null) {
            grabber.showDialog(12);
        } else {
            Toast.makeText(grabber, "Frame saved: " + path, Toast.LENGTH_LONG).show();
        }
    }
}
