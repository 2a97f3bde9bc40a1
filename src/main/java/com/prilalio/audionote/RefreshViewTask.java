/*
 * Refreshes the note view and swallows any Exception it throws, so running this task never throws.
 */
package com.prilalio.audionote;

class RefreshViewTask implements Runnable {
	final NoteActivity activity;
	
	RefreshViewTask(NoteActivity activity) {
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
