package com.prilalio.audionote;

class StopRecordingAndDiscardTask implements Runnable {
	final NoteActivity activity;
	
	StopRecordingAndDiscardTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.recordPause(null);
		activity.dialogHelper.showDialogCompat(7, null);
	}
}
