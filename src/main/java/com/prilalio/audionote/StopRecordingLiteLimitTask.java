/*
 * Calls recordPause(null) first, so the recording state changes before dialog 4096 is shown
 * through dialogHelper.
 */
package com.prilalio.audionote;

class StopRecordingLiteLimitTask implements Runnable {
	final NoteActivity activity;
	
	StopRecordingLiteLimitTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.recordPause(null);
		activity.dialogHelper.showDialogCompat(4096, null);
	}
}
