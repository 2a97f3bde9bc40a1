/*
 * When run, shows the activity's dialog 0, the same id the delete listeners show after a failure.
 */
package com.prilalio.audionote;

class ShowIoErrorTask implements Runnable {
	final NoteActivity activity;
	
	ShowIoErrorTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(0);
	}
}
