package com.prilalio.audionote;

import android.content.DialogInterface;

/** Handles a click on OK button when replay for a note fails. */
class PlayErrorOkListener implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;
	PlayErrorOkListener(AppDialogs dialogs) {
		this.dialogs = dialogs;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		dialogs.performTapFeedback();
	}
}
