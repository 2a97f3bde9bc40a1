/*
 * When run, reloads the activity's current folderPath in the folder fragment, passing true, with
 * both fields read at run time.
 */
package com.prilalio.audionote;

class RefreshRunnable implements Runnable {

	final NoteListFragmentActivity activity;

	RefreshRunnable(NoteListFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.folderFragment.loadFolder(activity.folderPath, true);
	}
}
