/*
 * Reloads the shared note index, lists its notes, and returns the user's choice to the caller
 * through the activity result. Tapping a row returns its filename, the add item returns an empty
 * filename, and an empty index shows one placeholder row whose tap just finishes. A long press,
 * via NoteLongClickListener, starts an action mode with this class as its callback. That mode sets
 * the editing flag, switches to multiple choice and the editing row layout, and its end restores
 * single choice and the normal layout. The editing flag is read by the long-click listener, the
 * options menu and row taps.
 */
package com.prilalio.audionote.v11;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.prilalio.audionote.NoteManager;
import com.prilalio.audionote.lite.R;

import java.io.IOException;

public class NotesListActivity extends android.app.ListActivity implements ActionMode.Callback {
	ResourceCursorAdapter adapter;
	/**
	 * Set once the index had no notes and the placeholder adapter is shown; any row tap then just
	 * finishes.
	 */
	boolean empty = false;
	/**
	 * True from onCreateActionMode until onDestroyActionMode.
	 */
	boolean editing = false;
	/**
	 * Loaded once and kept, so later calls to populateList reuse it and onListItemClick reads the
	 * same rows the list shows.
	 */
	Cursor cursor;
	ListView listView;
	ActionMode actionMode;
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// An IOException or NullPointerException from loading the index is reported to the
			// caller as an "error" extra with RESULT_OK, and the list is never built.
			NoteManager.noteIndex.reload();
		} catch(IOException | NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("error", "true");
			setResult(Activity.RESULT_OK, intent);
			finish();
			return;
		}
		
		populateList();

		listView = getListView();
		// Attached only after the list is built, because the listener starts the action mode, and
		// that mode changes the adapter.
		listView.setOnItemLongClickListener(new NoteLongClickListener(this));

	}
	
	/**
	 * Picks the adapter from the cursor's row count, using the placeholder branch for zero rows
	 * and the real notes otherwise.
	 */
	private void populateList() {
		if(cursor == null) cursor = NoteManager.noteIndex.listAllNotes();
		if(cursor.getCount() == 0) {
			empty = true;
			// Cursor adapters need an "_id" column, so the placeholder cursor has one even though
			// only "message" is shown.
			MatrixCursor extras = new MatrixCursor(new String[] { "_id", "message", "nothing" });
			// The one row's message is the empty string resource wrapped in spaced angle brackets.
			extras.addRow(new String[] { "0", " < " + getString(R.string.empty) + " > ", "" });
			adapter = new SimpleCursorAdapter(this, R.layout.list_empty, extras, new String[] { "message" }, new int[] { R.id.empty });
		} else {
			// Binds the filename and modified columns to the row's two text views, with the layout
			// chosen by the current editing state.
			adapter = new SimpleCursorAdapter(this, editing ? R.layout.list_layout_editing : R.layout.list_layout, cursor, new String[] { "filename", "modified" }, new int[] { R.id.textView1, R.id.textView2 });
		}
		setListAdapter(adapter);
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notelist_edit_options, menu);
		actionMode = mode;
		editing = true;
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The adapter inflates new rows from the editing layout from here on; the rows already
		// shown change only when the adapter is set again below.
		adapter.setViewResource(R.layout.list_layout_editing);
		// scroll offset estimate, assuming every row is as tall as the first visible one
		View topView = listView.getChildAt(0);
		// Assumes at least one row is laid out, since getChildAt(0) returns null otherwise; a top
		// row 30 px above the list edge has top -30, giving firstTop 30.
		int firstTop = -topView.getTop();
		int firstVis = listView.getFirstVisiblePosition();
		// With first visible position 4, row height 100 and firstTop 30, firstY is 100 * 4 + 30 =
		// 430.
		int firstY = (topView.getHeight() * firstVis) + firstTop;
		
		// Setting the adapter again makes the list rebuild its rows with the editing layout; the
		// first visible row is put back where it was.
		setListAdapter(adapter);
		// Passing -firstTop puts the first visible row back at its old offset, e.g. 30 px above
		// the edge becomes y -30.
		listView.setSelectionFromTop(firstVis, -firstTop);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu exists only outside editing; returning false while editing shows no
		// menu.
		if(!editing) {
			getMenuInflater().inflate(R.menu.notelist_options, menu);
			return true;
		} 
		return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Reverses each step of onCreateActionMode, and setting the adapter again rebuilds the
		// rows with the normal layout.
		editing = false;
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.setViewResource(R.layout.list_layout);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if(empty) {
			finish();
		} else if(!editing) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Intent intent = new Intent();
			// Moves the shared cursor to the tapped row; column index 1 is then returned as the
			// filename.
			cursor.moveToPosition(position);
			intent.putExtra("filename", cursor.getString(1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// While editing, a tap flips the row's checkbox instead of picking the note.
			CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkBox1);
			checkbox.setChecked(!checkbox.isChecked());
			// Delete follows the checked rows.
			actionMode.invalidate();
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
        // An empty filename tells the caller to start a new note rather than open one.
        case R.id.add:
			Intent intent = new Intent();
			intent.putExtra("filename", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
        	return true;
        }
        return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		MenuItem item = menu.findItem(R.id.delete);
		// Returning false when the menu has no delete item tells the framework the menu was not
		// changed.
		if(item == null) return false;
		// Delete is enabled only while at least one row is checked; onListItemClick invalidates
		// the mode so this runs again after each toggle.
		item.setEnabled(getListView().getCheckedItemCount() > 0);
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
