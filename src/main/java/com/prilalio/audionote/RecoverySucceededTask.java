package com.prilalio.audionote;

import android.widget.Toast;

import com.prilalio.audionote.lite.R;

/**
 * Runs after recovery succeeds: closes the recovery dialog and announces success. It then saves,
 * reopens the note by its file name, and saves again.
 */
class RecoverySucceededTask implements Runnable {
	final NoteActivity activity;
	
	RecoverySucceededTask(NoteActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.recoveryDialog.dismiss();
		Toast.makeText(activity, R.string.recovery_success, Toast.LENGTH_LONG).show();
		// The success toast is already showing, so a failure here adds a second, failure toast.
		try {
			NoteManager.save(true);
			NoteManager.openNoteQuietly(NoteManager.noteFile.getName());
			NoteManager.save(true);
		}
		catch (Exception e) {
			e.printStackTrace();
			// The recovered note was not stored after all.
			Toast.makeText(activity, R.string.recovery_fail, Toast.LENGTH_LONG).show();
		}
	}
}
