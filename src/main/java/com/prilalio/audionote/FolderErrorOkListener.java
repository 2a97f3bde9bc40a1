/*
 * Answers OK on the invalid folder name error with tap feedback only; the dialog closes on its
 * own.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class FolderErrorOkListener implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;
	FolderErrorOkListener(AppDialogs dialogs) {
		this.dialogs = dialogs;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		dialogs.performTapFeedback();
	}
}
