/*
 * Records in stateSaved whether the fragment's state has been saved: onSaveInstanceState sets it
 * and onResume clears it. onResume then carries out a pending dismiss and a pending show.
 */
package com.torvino.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SafeDialogFragment extends DialogFragment {

	private String tag;
	private boolean showOnResume = false;
	private boolean dismissOnResume = false;
	private boolean stateSaved = false;

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		this.stateSaved = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.stateSaved = false;

		// Dismiss runs before show, so with both flags set the dialog is dismissed and then shown
		// again under tag.
		if (dismissOnResume) super.dismiss();
		if (showOnResume) super.show(getFragmentManager(), tag);
	}

}
