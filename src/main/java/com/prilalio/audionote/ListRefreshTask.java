package com.prilalio.audionote;

/**
 * Clears list selections once the delayed post runs.
 */
class ListRefreshTask implements Runnable {
	final FolderActionModeCallback owner;
	ListRefreshTask(FolderActionModeCallback owner) {
		this.owner = owner;
	}

	public void run() {
		NoteListFragmentActivity.clearListChoices(owner.fragment.getListView());
	}
}
