/*
 * When run, it only asks the activity to show its dialog with id 1.
 */
package com.prilalio.audionote;

class ShowRecordErrorTask implements Runnable {
	final NoteActivity activity;
	
	ShowRecordErrorTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(1);
	}
}
