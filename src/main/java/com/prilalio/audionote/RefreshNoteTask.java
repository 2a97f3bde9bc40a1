/*
 * Pushes the activity's recordPosition to both the timecode display and the notepad controller's
 * playback position.
 */
package com.prilalio.audionote;

class RefreshNoteTask implements Runnable {
	final NoteActivity activity;
	
	RefreshNoteTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.updateTimecode(activity.recordPosition);
		NotepadController.getInstance().setPlaybackPosition(activity.recordPosition);
	}
}
