/*
 * Scrolls the note list with zero duration so that the activity's firstVisiblePosition sits at the
 * top.
 */
package com.prilalio.audionote;

class ScrollRunnable implements Runnable {

	final NoteListFragmentActivity activity;

	ScrollRunnable(NoteListFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.noteFragment.getListView().smoothScrollToPositionFromTop(
				activity.firstVisiblePosition, 0, 0);
	}
}
