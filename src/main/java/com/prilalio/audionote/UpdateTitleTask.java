/*
 * Runnable posted after an autosave that sets the activity title to the app name and note name,
 * reaching the activity through the autosave task.
 */
package com.prilalio.audionote;

import com.prilalio.audionote.lite.R;

class UpdateTitleTask implements Runnable {
	final AutosaveTimerTask task;
	
	UpdateTitleTask(AutosaveTimerTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		// The format is "app - file", using the new-note label when no file is set; a file named
		// notes gives the app name followed by " - notes".
		task.activity.setTitle(String.format("%s - %s", task.activity.getString(NoteActivity.isLite ? R.string.app_name_lite : R.string.app_name),
				 				   NoteManager.noteFile != null ? NoteManager.noteFile.getName() : task.activity.getString(R.string.new_title)));
	}
}
