/*
 * Handles submission of a new folder name typed into the rename field. The name is checked for
 * invalid characters, joined to the edited folder's parent and passed to NoteManager.renameFolder;
 * on success the fragment's editFolder, list and selection are updated and editing stops.
 */
package com.prilalio.audionote;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.prilalio.audionote.lite.R;

import java.io.File;
import java.io.IOException;

class RenameFolderQueryListener implements SearchView.OnQueryTextListener {
	final FolderActionModeCallback owner;
	private final ActionMode actionMode;
	private final SearchView searchView;
	
	RenameFolderQueryListener(FolderActionModeCallback owner, ActionMode actionMode, SearchView searchView) {
		this.owner = owner;
		this.actionMode = actionMode;
		this.searchView = searchView;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Any character from INVALID_FILENAME_CHARS shows dialog 16 and keeps the field open for
		// another try.
		for (char c : NoteManager.INVALID_FILENAME_CHARS) {
			if (query.indexOf(c) > -1) {
				// 16 is the invalid folder name error
				owner.fragment.getActivity().showDialog(16, null);
				return true;
			}
		}
		// "Notes/Old" with the query "New" becomes "Notes/New"; a folder with no parent keeps the
		// bare query.
		String parent = new File(owner.fragment.editFolder).getParent();
		if (parent != null) {
			query = parent + "/" + query;
		}
		// An unchanged name just ends the action mode without touching storage.
		if (owner.fragment.editFolder.equals(query)) {
			actionMode.finish();
		} else {
			try {
				NoteManager.renameFolder(owner.fragment.editFolder, query);
				owner.fragment.editFolder = query;
				owner.fragment.reloadCursor();
				owner.fragment.selectFolder(query);
				owner.fragment.stopEditing();
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the field stays open and editFolder keeps the old path.
				owner.fragment.getActivity().showDialog(17);
				return true;
			}
		}
		MenuItem deleteFolder = actionMode.getMenu().findItem(R.id.delete_folder);
		deleteFolder.setVisible(true);
		searchView.setQuery("", false);
		searchView.setIconified(true);
		searchView.clearFocus();
		MenuItemCompat.setShowAsAction(owner.renameItem, MenuItem.SHOW_AS_ACTION_ALWAYS | 
			MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// True marks the submit as handled, so SearchView takes no default action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Text changes are consumed with no live checking or filtering.
		return true;
	}
}
