/*
 * Calls deleteNotes on the host NoteListFragmentActivity after tap feedback; an IOException is
 * printed and dialog 0 shown, while other exceptions propagate.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

import java.io.IOException;

class ConfirmDeleteNotesListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	ConfirmDeleteNotesListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		try {
			((NoteListFragmentActivity) host.activity).deleteNotes();
		} catch (IOException e) {
			e.printStackTrace();
			host.activity.showDialog(0);
		}
	}
}
