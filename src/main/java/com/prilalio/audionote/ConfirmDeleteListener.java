/*
 * Deletes the current note through NoteManager and then refreshes the NoteActivity title; if
 * deletion throws IOException, the title update is skipped and dialog 0 is shown.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

import java.io.IOException;

/** Listener for confirmation prompt when deleting a note. */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	ConfirmDeleteListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		try {
			NoteManager.deleteCurrentNote();
			((NoteActivity) host.activity).updateTitle();
		} catch (IOException e) {
			host.activity.showDialog(0);
		}
	}
}
