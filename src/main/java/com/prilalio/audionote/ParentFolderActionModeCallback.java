/*
 * Runs an action mode with no buttons in which the user picks a parent folder from
 * FolderListFragment's list. Creation clears any checked rows and raises the fragment's isMoving
 * flag, and destruction lowers it, so the flag follows the mode's lifetime.
 */
package com.prilalio.audionote;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class ParentFolderActionModeCallback implements ActionMode.Callback {
	final FolderListFragment fragment;

	ParentFolderActionModeCallback(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		fragment.isMoving = false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle("Choose Parent Folder");
		// Clearing the checked rows first means no folder starts out chosen.
		NoteListFragmentActivity.clearListChoices(fragment.getListView());
		fragment.isMoving = true;
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false; // No additional action items
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
}
