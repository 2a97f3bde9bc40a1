package com.prilalio.audionote;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.prilalio.audionote.lite.R;

import java.io.File;

/**
 * The folder tree of the notes browser, root first and subfolders indented. A tap browses a
 * folder, a long press edits it (FolderActionModeCallback), and while a parent is being chosen for
 * a new folder (ParentFolderActionModeCallback) a tap creates the folder there.
 */
public class FolderListFragment extends ListFragment {
	String editFolder;
	boolean isEditing = false;
	boolean isMoving = false;
	Cursor cursor;
	ActionMode actionMode;
	private FolderEditListener host;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (FolderEditListener) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		reloadCursor();
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(new FolderLongClickListener(this));
	}

	/** Reads the folders again from the metadata cache. */
	void reloadCursor() {
		cursor = NoteManager.noteIndex.queryFolders();
		if (getListAdapter() != null)
			((ResourceCursorAdapter) getListAdapter()).changeCursor(cursor);
		else
			setListAdapter(new SimpleCursorAdapter(getActivity(), R.layout.list_layout, cursor,
					new String[] { "displayFolder" }, new int[] { R.id.textView1 }) {
				// Subfolders are indented by their padding, two spaces a level.
				@Override
				public void setViewText(TextView view, String text) {
					super.setViewText(view, getCursor().getString(getCursor().getColumnIndex("padding")) + text);
				}
			});
	}

	/**
	 * Checks the row of the folder, or of its nearest parent that still exists; in two panes the
	 * host then shows that folder's notes.
	 */
	void selectFolder(String folder) {
		if (cursor == null || cursor.isClosed())
			reloadCursor();
		int column = cursor.getColumnIndex("folder");
		while (true) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				if (cursor.getString(column).equals(folder)) {
					getListView().setItemChecked(cursor.getPosition(), true);
					if (((NoteListFragmentActivity) getActivity()).multiPane)
						host.setCurrentFolder(folder);
					return;
				}
			if (folder == null || folder.equals(""))
				return;
			folder = (new File(folder).getParent() != null) ? new File(folder).getParent() : "";
		}
	}

	/** Reloads the folders and, with select set, checks the given one. */
	void loadFolder(String folder, boolean select) {
		reloadCursor();
		if (select)
			selectFolder(folder);
	}

	/** After notes were moved the folders and the shown folder's notes are read again. */
	void moveCheckedNotes(String folder) {
		loadFolder(folder, true);
		NoteListFragmentActivity activity = (NoteListFragmentActivity) getActivity();
		// In two panes selectFolder has already shown the folder's notes.
		if (!activity.multiPane)
			activity.noteFragment.loadFolder(folder, activity.sortByDate);
	}

	/** Ends folder editing or parent choice, if either is open. */
	void stopEditing() {
		if (actionMode != null)
			actionMode.finish();
		actionMode = null;
		isEditing = false;
	}

	/** Opens the edit mode (rename, delete) for a folder; keepChoices leaves other checks alone. */
	void startEdit(String folder, boolean keepChoices, View view, int position, long id) {
		if (!keepChoices)
			NoteListFragmentActivity.clearListChoices(getListView());
		getListView().setItemChecked(position, true);
		actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
			new FolderActionModeCallback(this, host, folder));
	}

	/** Lets the user tap the parent of a new folder. */
	void startMoveMode() {
		actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
			new ParentFolderActionModeCallback(this));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (isEditing)
			return;
		cursor.moveToPosition(position);
		String folder = cursor.getString(cursor.getColumnIndex("folder"));
		if (isMoving) {
			stopEditing();
			((NoteListFragmentActivity) getActivity()).createFolder(folder);
		} else
			host.setCurrentFolder(folder);
	}
}
