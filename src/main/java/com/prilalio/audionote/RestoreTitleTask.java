/*
 * Sets the window title to the app name plus the current note's file name, or the new-note label,
 * then reopens the shared player. Errors are printed.
 */
package com.prilalio.audionote;

import com.prilalio.audionote.lite.R;

class RestoreTitleTask implements Runnable {
	final NoteActivity activity;
	
	RestoreTitleTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			activity.setTitle(String.format("%s - %s",
											activity.getString(
												NoteActivity.isLite ? R.string.app_name_lite :
											 						  R.string.app_name),
											NoteManager.noteFile != null ?
											NoteManager.noteFile.getName() :
											activity.getString(R.string.new_title)));
			// Reopening restores the saved playback position and reports it to the playback
			// callback.
			MediaEngine.getInstance().openPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
