package com.prilalio.audionote;

import android.widget.Toast;

import com.prilalio.audionote.lite.R;

/**
 * Runs when note recovery fails: dismisses the recovery dialog, shows a failure toast and starts a
 * new note.
 */
class RecoveryFailedTask implements Runnable {
	final NoteActivity activity;
	
	RecoveryFailedTask(NoteActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.recoveryDialog.dismiss();
		Toast.makeText(activity, R.string.recovery_fail, Toast.LENGTH_LONG).show();
		this.activity.newNote(true);
	}
}
