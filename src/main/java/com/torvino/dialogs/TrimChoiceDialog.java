/*
 * A dialog fragment that asks whether to trim the original video or save the trim as a new clip.
 * The list order matters, because TrimChoiceListener receives the index of the chosen item.
 */
package com.torvino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvino.VidTrimPro.R;

public class TrimChoiceDialog extends DialogFragment {

    public TrimChoiceDialog(){	
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence[] choiceList = new CharSequence[2];
        choiceList[0] = getString(R.string.trim_original);
        choiceList[1] = getString(R.string.save_as_new_clip);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.select_your_choice);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(choiceList, new TrimChoiceListener(this));

        return builder.create();
    }
}
