/*
 * A dialog button listener that finishes the activity it was given, whichever button or dialog
 * calls it.
 */
package com.torvino.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The unlicensed dialog's quit button: finishes the screen.
 */
public class QuitButtonListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public QuitButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
