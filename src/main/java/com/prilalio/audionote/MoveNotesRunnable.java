/*
 * When run, moves the folder fragment's checked notes into the activity's folderPath, reading both
 * fields at run time.
 */
package com.prilalio.audionote;

class MoveNotesRunnable implements Runnable {

	final NoteListFragmentActivity activity;

	MoveNotesRunnable(NoteListFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.folderFragment.moveCheckedNotes(activity.folderPath);
	}
}
