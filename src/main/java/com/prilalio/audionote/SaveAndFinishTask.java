package com.prilalio.audionote;

class SaveAndFinishTask implements Runnable {
	final NoteActivity activity;
	
	SaveAndFinishTask(NoteActivity activity) {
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
		activity.updateControls();
	}
}
