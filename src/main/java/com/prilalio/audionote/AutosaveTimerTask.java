/*
 * Timer task that saves the current note and prints any failure. It then posts a title refresh to
 * the activity's UI thread.
 */
package com.prilalio.audionote;

import java.util.TimerTask;

class AutosaveTimerTask extends TimerTask {
	final NoteActivity activity;
	
	AutosaveTimerTask(NoteActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			NoteManager.saveCurrent();
		}
		catch (Exception e) {
			System.err.println("autosave error");
			e.printStackTrace();
		}
		
		// The title refresh is posted even when the save failed.
		activity.runOnUiThread(new UpdateTitleTask(this));
	}
}
