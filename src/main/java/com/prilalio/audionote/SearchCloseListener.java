package com.prilalio.audionote;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.b.a_2;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.n;
import android.view.MenuItem;

import com.prilalio.audionote.lite.R;

/**
 * Closing the rename field brings back the delete item and clears the text.
 */
class SearchCloseListener implements n {
	final FolderActionModeCallback owner;
	private final a_2 actionMode;
	private final SearchView searchView;
	
	SearchCloseListener(FolderActionModeCallback owner, a_2 actionMode, SearchView searchView) {
		this.owner = owner;
		this.actionMode = actionMode;
		this.searchView = searchView;
	}

	@Override
	public boolean a() {
		MenuItem deleteFolder = actionMode.a().findItem(R.id.delete_folder);
		deleteFolder.setVisible(true);
		searchView.a("", false);
		searchView.clearFocus();
		MenuItemCompat.setShowAsAction(owner.renameItem, MenuItem.SHOW_AS_ACTION_ALWAYS | 
			MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
}
