/*
 * Handles a dialog's OK button by calling performTapFeedback on the AppDialogs it holds, ignoring
 * which button was pressed.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class MicErrorOkListener implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;

	MicErrorOkListener(AppDialogs appDialogs) {
		dialogs = appDialogs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogs.performTapFeedback();
	}
}
