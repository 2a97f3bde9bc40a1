package com.prilalio.audionote;

import android.content.DialogInterface;

/**
 * Like the other dialog listeners, a click here only calls the shared tap feedback.
 */
class CancelDialogListener2 implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;

	CancelDialogListener2(AppDialogs appDialogs) {
		dialogs = appDialogs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogs.performTapFeedback();
	}
}
