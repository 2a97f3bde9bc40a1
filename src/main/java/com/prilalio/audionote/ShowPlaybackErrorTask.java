/*
 * When run, it only asks the activity to show its dialog with id 2.
 */
package com.prilalio.audionote;

class ShowPlaybackErrorTask implements Runnable {
	final NoteActivity activity;
	
	ShowPlaybackErrorTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showDialog(2);
	}
}
