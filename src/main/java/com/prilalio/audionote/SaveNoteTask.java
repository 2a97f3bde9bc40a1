package com.prilalio.audionote;

class SaveNoteTask implements Runnable {
	final NoteActivity activity;
	
	SaveNoteTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			activity.refreshView();
		}
		catch (Exception e) {
			// Failures are ignored.
		}
	}
}
