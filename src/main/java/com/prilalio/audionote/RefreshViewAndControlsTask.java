/*
 * Refreshes the note view, then updates the controls; updateControls sits outside the try, so it
 * still runs when refreshView throws.
 */
package com.prilalio.audionote;

class RefreshViewAndControlsTask implements Runnable {
	final NoteActivity activity;
	
	RefreshViewAndControlsTask(NoteActivity activity) {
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
