package com.prilalio.audionote;

class ShowZeroDialogTask implements Runnable {
	final NoteActivity activity;
	
	ShowZeroDialogTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(0);
	}
}
