/*
 * Unchecks the rows of the owning fragment's list when run; FolderActionModeCallback posts it with
 * a delay.
 */
package com.prilalio.audionote;

class ClearListChoicesTask implements Runnable {
	final FolderActionModeCallback owner;
	ClearListChoicesTask(FolderActionModeCallback owner) {
		this.owner = owner;
	}

	public void run() {
		NoteListFragmentActivity.clearListChoices(owner.fragment.getListView());
	}
}
