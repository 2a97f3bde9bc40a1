/*
 * Confirms folder deletion: after tap feedback it asks the host activity, which must be a
 * NoteListFragmentActivity, to delete the folder, showing dialog 0 on any exception.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class ConfirmDeleteFolderListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	ConfirmDeleteFolderListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		// Catching Exception also covers a ClassCastException when the host activity is of another
		// type.
		try {
			((NoteListFragmentActivity) host.activity).deleteFolder();
		} catch (Exception e) {
			host.activity.showDialog(0);
		}
	}
}
