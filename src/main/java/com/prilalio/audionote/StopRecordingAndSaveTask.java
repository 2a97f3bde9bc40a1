package com.prilalio.audionote;

class StopRecordingAndSaveTask implements Runnable {
	final NoteActivity activity;
	
	StopRecordingAndSaveTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.recordPause(null);
		activity.dialogHelper.showDialogCompat(4096, null);
	}
}
