package com.prilalio.audionote;

class ShowSecondDialogTask implements Runnable {
	final NoteActivity activity;
	
	ShowSecondDialogTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(2);
	}
}
