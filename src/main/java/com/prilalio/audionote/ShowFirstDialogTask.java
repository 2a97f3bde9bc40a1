package com.prilalio.audionote;

class ShowFirstDialogTask implements Runnable {
	final NoteActivity activity;
	
	ShowFirstDialogTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(1);
	}
}
