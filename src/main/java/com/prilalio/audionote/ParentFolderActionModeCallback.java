package com.prilalio.audionote;

import android.support.v7.b.a_2;
import android.support.v7.b.b;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action mode for picking a parent folder; isMoving is true only while it is open.
 */
class ParentFolderActionModeCallback implements b {
	final FolderListFragment fragment;

	ParentFolderActionModeCallback(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a(a_2 mode) {
		fragment.isMoving = false;
	}

	@Override
	public boolean a(a_2 mode, Menu menu) {
		mode.a("Choose Parent Folder");
		NoteListFragmentActivity.clearListChoices(fragment.getListView());
		fragment.isMoving = true;
		return true;
	}

	@Override
	public boolean a(a_2 mode, MenuItem item) {
		// No action items, so clicks are not consumed.
		return false; // No additional action items
	}

	@Override
	public boolean b(a_2 mode, Menu menu) {
		return false;
	}
}
