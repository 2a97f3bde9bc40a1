/*
 * Drives the contextual action mode for editing one folder in FolderListFragment, offering rename
 * and delete. Its state lives on the fragment: the constructor stores the folder in editFolder,
 * creation sets isEditing and turns selection mode on through the listener, and destruction undoes
 * both and clears editFolder. Rename hands control to RenameFolderCloseListener and
 * RenameFolderQueryListener, which restore the menu afterward, while delete asks the activity for
 * dialog 257.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.view.CollapsibleEditText;

import java.io.File;

class FolderActionModeCallback implements ActionMode.Callback {
	final FolderListFragment fragment;
	FolderEditListener listener;
	/**
	 * Kept so the rename listeners can reset its show-as-action flags.
	 */
	MenuItem renameItem;
	
	public FolderActionModeCallback(FolderListFragment fragment, 
			FolderEditListener listener, String folder) {
		this.fragment = fragment;
		this.listener = listener;
		// Stored on the fragment, where the rename listeners and the delete branch read it.
		fragment.editFolder = folder;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		fragment.isEditing = false;
		fragment.actionMode = null;
		listener.setSelectionMode(false);
		NoteListFragmentActivity.clearListChoices(fragment.getListView());
		fragment.reloadCursor();
		// selectFolder must run before editFolder is cleared below, since it is given that field.
		if (((NoteListFragmentActivity)fragment.getActivity()).multiPane) {
			fragment.selectFolder(fragment.editFolder);
		} else {
			// In single-pane mode the choices are cleared a second time 500 ms later through
			// ClearListChoicesTask.
			fragment.getListView().postDelayed(new ClearListChoicesTask(this), 500);
		}
		fragment.editFolder = null;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		fragment.getActivity().getMenuInflater().inflate(R.menu.folder_edit_menu, menu);
		NoteListFragmentActivity.scaleMenuIcons(fragment.getActivity(), menu);
		fragment.isEditing = true;
		listener.setSelectionMode(true);
		renameItem = menu.findItem(R.id.folder_rename);
		mode.setTitle(R.string.edit_folder);
		// An empty folder path cannot be renamed, so the rename item is hidden; a null path leaves
		// it visible.
		if (fragment.editFolder != null && fragment.editFolder.equals("")) {
			renameItem.setVisible(false);
		}
		// Sets up the rename field with a submit button and a Done IME action, without the
		// fullscreen extract editor.
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.folder_rename));
		searchView.setSubmitButtonEnabled(true);
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.folder_rename:
			// Keeps the item pinned in the bar while it is being edited.
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (MenuItemCompat.getActionView(item) instanceof CollapsibleEditText) {
				CollapsibleEditText editText = (CollapsibleEditText)MenuItemCompat.getActionView(item);
				editText.setText("Test Folder Name");
				InputMethodManager imm = (InputMethodManager)fragment.getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} else if (MenuItemCompat.getActionView(item) instanceof SearchView) {
				SearchView view = ((SearchView)MenuItemCompat.getActionView(item));
				view.setIconified(false);
				// The field is prefilled with the last path segment, so "Notes/Work" shows "Work";
				// RenameFolderQueryListener later joins the new name back to the parent.
				String simpleName = new File(fragment.editFolder).getName();
				view.setQuery(simpleName, false);
				view.setQueryHint(simpleName);
				view.setOnCloseListener(new RenameFolderCloseListener(this, mode, view));
				view.setOnQueryTextListener(new RenameFolderQueryListener(this, mode, view));
				fragment.selectFolder(fragment.editFolder);
			}
			MenuItem deleteFolder = mode.getMenu().findItem(R.id.delete_folder);
			// Delete stays hidden during rename; the close and query listeners make it visible
			// again.
			deleteFolder.setVisible(false);
			retVal = true;
			break;
		case R.id.delete_folder:
			Bundle bundle = new Bundle();
			// Dialog 257 reads this key to name the folder in its confirmation text.
			bundle.putString("folder", fragment.editFolder);
			((NoteListFragmentActivity)fragment.getActivity()).showDialogWithArgs(
				257, bundle);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}
}
