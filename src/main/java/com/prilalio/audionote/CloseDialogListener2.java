package com.prilalio.audionote;

import android.content.DialogInterface;

/**
 * A click only runs the tap feedback and does nothing else.
 */
class CloseDialogListener2 implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;

	CloseDialogListener2(AppDialogs appDialogs) {
		dialogs = appDialogs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogs.performTapFeedback();
	}
}
