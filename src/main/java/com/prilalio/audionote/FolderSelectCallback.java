/*
 * Runs the action mode used to pick a destination folder. On creation it first puts the fragment
 * into selection state and then hands the mode to the host activity; on destroy it ends the
 * activity's mode first and then the fragment's. The host activity must be a
 * NoteListFragmentActivity for the casts to hold.
 */
package com.prilalio.audionote;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class FolderSelectCallback implements ActionMode.Callback {

	final NoteListFragment fragment;

	FolderSelectCallback(NoteListFragment activity) {
		this.fragment = activity;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		((NoteListFragmentActivity) fragment.getActivity()).endSelectionMode();

		fragment.endSelection();

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		fragment.startSelection();

		((NoteListFragmentActivity) fragment.getActivity())
				.startSelectionMode(mode);

		mode.setTitle("Select Destination Folder");

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// No menu items are handled, so clicks fall through to default handling.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu is left unchanged on each prepare.
		return false;
	}

}
