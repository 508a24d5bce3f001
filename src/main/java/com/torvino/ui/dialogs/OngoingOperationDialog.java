/*
 * Warns that an operation is still running. A static check reads the sticky OngoingOperationEvent
 * from the default EventBus to decide whether to show that warning. The dialog has only a fixed
 * message and a Close button, and the fragment is made non-cancelable in its constructor.
 */
package com.torvino.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.R;

import org.greenrobot.eventbus.EventBus;

public class OngoingOperationDialog extends DialogFragment
{
    public OngoingOperationDialog()
    {
        setCancelable(false);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            restoreArguments(savedInstanceState);
        }
        else
        {
            restoreArguments(getArguments());
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ongoin_operation_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, null);

        return builder.create();
    }

    // Shows the warning and returns true while an operation is still running
    public static boolean showIfOngoingOperation(FragmentManager fragmentManager)
    {
        boolean isOngoingOperation = true;
        // Returns the last posted sticky event of this class, or null if none has been posted.
        PlaybackEvents.OngoingOperationEvent ongoingOperationEvent = EventBus.getDefault().getStickyEvent(
                PlaybackEvents.OngoingOperationEvent.class);

        // Only status 1 counts as running. With no event, or any other status, nothing is shown
        // and false is returned.
        if (ongoingOperationEvent != null && ongoingOperationEvent.status == 1)
        {
            new OngoingOperationDialog().show(fragmentManager, "exportOptionsDialog");
        }
        else
        {
            isOngoingOperation = false;
        }

        return isOngoingOperation;
    }

    /**
     * Nothing to restore, because the dialog takes no arguments; this tolerates the null
     * getArguments() gives when none were set.
     */
    private void restoreArguments(Bundle arguments)
    {

    }
}
