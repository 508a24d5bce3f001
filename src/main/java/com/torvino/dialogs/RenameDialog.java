package com.torvino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torvino.VidTrimPro.R;
import com.torvino.utils.FileName;

/**
 * Asks for a new name for fileName. The Rename listener receives the EditText so it can read the
 * entered text.
 */
public class RenameDialog  extends DialogFragment {

    String fileName;

    public RenameDialog(){
    }

    public RenameDialog(String fileName){
        this.fileName = fileName;
        // Kept in the arguments too, so a recreated dialog still has the name.
        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        setArguments(args);
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fileName = getArguments().getString("fileName");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View myLayout = inflater.inflate(R.layout.video_rename, null);
        EditText editText = (EditText)myLayout.findViewById(R.id.newVideoName);
        // Prefilled with the base name from FileName rather than the full fileName.
        editText.setText(new FileName(fileName).getTitle());
        builder.setView(myLayout);

        builder.setTitle("Rename");
        // Cancel has no listener and only dismisses.
        builder.setNegativeButton("Cancel",null);
        builder.setPositiveButton("Rename", new RenameConfirmListener(this, editText));
        
        return builder.create();
    }
    

}
