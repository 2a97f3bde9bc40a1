/*
 * Restores the folder edit menu when the user closes the rename field: delete reappears, the query
 * is cleared and loses focus, and the rename item again collapses its action view.
 */
package com.prilalio.audionote;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.prilalio.audionote.lite.R;

class RenameFolderCloseListener implements SearchView.OnCloseListener {
	final FolderActionModeCallback owner;
	private final ActionMode actionMode;
	private final SearchView searchView;
	
	RenameFolderCloseListener(FolderActionModeCallback owner, ActionMode actionMode, SearchView searchView) {
		this.owner = owner;
		this.actionMode = actionMode;
		this.searchView = searchView;
	}

	@Override
	public boolean onClose() {
		MenuItem deleteFolder = actionMode.getMenu().findItem(R.id.delete_folder);
		deleteFolder.setVisible(true);
		searchView.setQuery("", false);
		searchView.clearFocus();
		MenuItemCompat.setShowAsAction(owner.renameItem, MenuItem.SHOW_AS_ACTION_ALWAYS | 
			MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// Returning true overrides SearchView's default close handling, which is why the text is
		// cleared by hand above.
		return true;
	}
}
