package com.prilalio.audionote;

class ReleaseTask implements Runnable {
	final NoteActivity activity;
	
	ReleaseTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.dialogHelper.showDialogCompat(8, null);
	}
}
