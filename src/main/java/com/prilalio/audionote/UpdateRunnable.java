package com.prilalio.audionote;

class UpdateRunnable implements Runnable {

	final NoteListFragmentActivity activity;

	UpdateRunnable(NoteListFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Moves the checked notes into the current folderPath.
		activity.folderFragment.moveCheckedNotes(activity.folderPath);
	}
}
