package com.prilalio.audionote;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.prilalio.audionote.lite.R;

import java.io.IOException;

/**
 * Shows the notes of one folder and reports a tapped note to the host activity through
 * NoteSelectedListener; in selection mode taps toggle checks instead.
 */
public class NoteListFragment extends ListFragment {

	// note list data
	String folder;
	Cursor cursor;
	boolean emptyState = false;

	/* 
	 * the Activity to notify once a list item is selected
	 */
	NoteSelectedListener activityCallback;

	// item selection controls
	android.support.v7.view.ActionMode actionMode;
	/**
	 * Titles the action mode with the checked count, e.g. 1 gives "1 Note Selected" and 3 gives "3
	 * Notes Selected"; does nothing when no action mode is set.
	 */
	private void updateSelectionTitle() {
		if (actionMode == null) return;
		
		int selected = getListView().getCheckItemIds().length;

		actionMode.setTitle(String.format("%d %s", selected,
				selected == 1 ? "Note Selected" : "Notes Selected"));
	}
	boolean selectionMode = false;
	boolean enabled = true;		

	/**
	 * Deletes every note whose list position is checked, walking the whole cursor so positions
	 * match rows. Choices are cleared even if a delete throws, so no stale checks survive the
	 * reload.
	 */
	public void deleteCheckedNotes() throws IOException {
		try {
			SparseBooleanArray items = getListView().getCheckedItemPositions();				
			String filename;
			int fileIndex = cursor.getColumnIndex("filename");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				if (items.get(cursor.getPosition())) {
					filename = cursor.getString(fileIndex);
					NoteManager.deleteNote(folder + "/" + filename);
				}
		} finally {
			NoteListFragmentActivity.clearListChoices(getListView());
		}
	}

	/**
	 * Same walk as deleteCheckedNotes but moves each checked note; a null checked array, as when
	 * no multiple choice mode is on, moves nothing.
	 */
	public void moveCheckedNotes(String destinationFolder) throws IOException {		
		try {
			SparseBooleanArray items = getListView().getCheckedItemPositions();
			if (items == null) return;
			
			String filename;
			int fileIndex = cursor.getColumnIndex("filename");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				if (items.get(cursor.getPosition())) {
					filename = cursor.getString(fileIndex);
					NoteManager.moveNote(folder + "/" + filename, destinationFolder);
				}
		} finally {
			NoteListFragmentActivity.clearListChoices(getListView());
		}
	}

	/**
	 * Stores the folder in the arguments so a later onStart reloads the same folder, then swaps
	 * the cursor into the existing adapter or builds one on first use. A null folder leaves the
	 * list with a null cursor.
	 */
	public void loadFolder(String newFolder, boolean sortByDate) {		
		folder = newFolder;

		// store parameters
		Bundle state = getArguments();
		if (state != null) {
			state.putString("folder", folder);			
		}

		// refresh list contents
		if (folder != null) {			
			cursor = NoteManager.noteIndex.listNotes(folder, sortByDate);
		}
		else 
			cursor = null;
		
		if (getListAdapter() != null)
			((ResourceCursorAdapter)getListAdapter()).changeCursor(cursor);
		else {
			setListAdapter(new SimpleCursorAdapter(getActivity(),
					R.layout.list_layout, cursor,
					new String[] { "filename", "modified" }, new int[] {
						R.id.textView1, R.id.textView2 }));
		}

		// A new cursor can put different notes at the checked positions, so checks are dropped and
		// the count title reset.
		if (selectionMode) {
			NoteListFragmentActivity.clearListChoices(getListView());
			updateSelectionTitle();
		}			
	}

	public void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	public void startSelection() {
		selectionMode = true;
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);		
	}

	/**
	 * Calling it outside selection mode does nothing. The adapter refresh redraws rows so no
	 * checkbox stays visible.
	 */
	public void endSelection() {
		if (selectionMode) {					
			selectionMode = false;
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			getListView().clearChoices();
			((ResourceCursorAdapter)getListAdapter()).notifyDataSetChanged();
			NoteListFragmentActivity.clearListChoices(getListView());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// the container activity must implement the callback interface
		activityCallback = (NoteSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is built lazily in loadFolder; starting null makes the first loadFolder
		// create it.
		setListAdapter(null);	
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// if not enabled, allow only toggling the selection, which the list itself has done
		if (!enabled)
			return;

		// if not in item selection mode, notify activity to play an item
		if (!selectionMode){
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Column 1 of the note cursor is passed on as the note name.
			cursor.moveToPosition(position);
			activityCallback.onNoteSelected(cursor.getString(1));
		}
		else {
			// keep the item's checked state and refresh the selection count
			getListView().setItemChecked(position,
					getListView().isItemChecked(position));				
			updateSelectionTitle();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// remember which folder is being shown and if controls are enabled
		outState.putString("folder", folder);
		outState.putBoolean("isEnabled", enabled);
	}

	@Override
	public void onStart() {
		super.onStart();

		// read folder param from arguments
		Bundle args = getArguments();
		// Arguments win over the field, so a folder saved in them by loadFolder survives
		// recreation.
		if (args != null)
			loadFolder(args.getString("folder"), args.getBoolean("sortByDate"));
		else if (folder != null)
			loadFolder(folder, true);

		// listen for long click events
		getListView().setOnItemLongClickListener(new NoteItemLongClickListener(this));
		
        setEmptyText(getResources().getString(R.string.empty));
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			folder = savedInstanceState.getString("folder");
			enabled = savedInstanceState.getBoolean("isEnabled", true);
		}
	}
}
