/*
 * When run, shows dialog 8 through dialogHelper with no argument bundle.
 */
package com.prilalio.audionote;

class WarnLowStorageTask implements Runnable {
	final NoteActivity activity;
	
	WarnLowStorageTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.dialogHelper.showDialogCompat(8, null);
	}
}
