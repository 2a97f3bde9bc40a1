/*
 * Calls recordPause(null) first, then shows dialog 7 through dialogHelper with no argument bundle.
 */
package com.prilalio.audionote;

class StopRecordingStorageFullTask implements Runnable {
	final NoteActivity activity;
	
	StopRecordingStorageFullTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.recordPause(null);
		activity.dialogHelper.showDialogCompat(7, null);
	}
}
