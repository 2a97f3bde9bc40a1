package com.prilalio.audionote;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.b.a_2;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.o;
import android.view.MenuItem;

import com.prilalio.audionote.lite.R;

import java.io.File;
import java.io.IOException;

/**
 * Applies a folder rename when the query is submitted.
 */
class SearchQueryListener implements o {
	final FolderActionModeCallback owner;
	private final a_2 actionMode;
	private final SearchView searchView;
	
	SearchQueryListener(FolderActionModeCallback owner, a_2 actionMode, SearchView searchView) {
		this.owner = owner;
		this.actionMode = actionMode;
		this.searchView = searchView;
	}

	@Override
	public boolean a(String query) {
		// Any forbidden character shows dialog 16 and keeps the field open.
		for (char c : NoteManager.INVALID_FILENAME_CHARS) {
			if (query.indexOf(c) > -1) {
				// 16 is the invalid folder name error
				owner.fragment.getActivity().showDialog(16, null);
				return true;
			}
		}
		String parent = new File(owner.fragment.editFolder).getParent();
		// The new name keeps the old parent, so "a/b" renamed to "c" becomes "a/c".
		if (parent != null) {
			query = parent + "/" + query;
		}
		// An unchanged name just ends the mode without touching files.
		if (owner.fragment.editFolder.equals(query)) {
			actionMode.b();
		} else {
			try {
				NoteManager.renameFolder(owner.fragment.editFolder, query);
				owner.fragment.editFolder = query;
				owner.fragment.reloadCursor();
				owner.fragment.selectFolder(query);
				owner.fragment.stopEditing();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed rename shows dialog 17 and keeps the field open.
				owner.fragment.getActivity().showDialog(17);
				return true;
			}
		}
		MenuItem deleteFolder = actionMode.a().findItem(R.id.delete_folder);
		deleteFolder.setVisible(true);
		searchView.a("", false);
		searchView.b(true);
		searchView.clearFocus();
		MenuItemCompat.setShowAsAction(owner.renameItem, MenuItem.SHOW_AS_ACTION_ALWAYS | 
			MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public boolean b(String query) {
		return true;
	}
}
