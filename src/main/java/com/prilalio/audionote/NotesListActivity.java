/*
 * A single-screen note picker: it reloads the note index, lists the notes of the folder named by
 * the intent's "folder" extra, newest first, and returns the tapped note's path as "filename". The
 * add menu item returns a null filename with the folder instead. If the index fails to load, only
 * an "error" extra is returned.
 */
package com.prilalio.audionote;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.prilalio.audionote.lite.R;

import java.io.IOException;

public class NotesListActivity extends ListActivity {
	
	// gui controls
	Cursor cursor;
	
	// helper instances
	PowerManager.WakeLock wakeLock;
	
	// gui state data
	String folder = null;	
	/**
	 * Set when the folder has no notes; the list then holds one placeholder row, and tapping it
	 * finishes without a result.
	 */
	boolean isEmpty = false;   
	boolean configured = false;    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PowerManager pm =
                (PowerManager)
                getSystemService(Context.POWER_SERVICE);                

        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NotesList");
        
        // Storage is absent or unreadable if refresh throws NullPointerException or IOException;
        // the caller gets an "error" extra and nothing else runs.
        try {
			NoteManager.noteIndex.reload();
        } catch (IOException | NullPointerException e) {
        	// the null pointer is raised if media storage is missing
        	Intent result = new Intent();
        	result.putExtra("error", "true");	
        	setResult(RESULT_OK, result);               
        	finish();
        	return;
        }
        
		folder = getIntent().getStringExtra("folder");
		// Sorted by date here; this activity offers no sort toggle.
		cursor = NoteManager.noteIndex.listNotes(folder, true);
	
		SimpleCursorAdapter adapter;
								
		if (cursor.getCount() == 0) {
			isEmpty = true;
			// SimpleCursorAdapter needs an "_id" column, so the placeholder row gets one along
			// with the message it shows.
			MatrixCursor extras = new MatrixCursor(new String[] { "_id", "message", "nothing" });
			extras.addRow(new String[] { "0", " < " + getString(R.string.empty) + " > ", "" });			
			adapter = new SimpleCursorAdapter(this, 
					R.layout.list_empty, extras,
					new String[] { "message" }, new int[] {
						R.id.empty });						
	    }
		else
			adapter = new SimpleCursorAdapter(this,
					R.layout.list_layout, cursor,
					new String[] { "filename", "modified" }, new int[] {
						R.id.textView1, R.id.textView2 });
		
		setListAdapter(adapter);                
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.notelist_options, menu);
	    return true;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		// Only the placeholder row exists, so finish without setting a result.
		if (isEmpty) {
			finish();
			return;
		}
		
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		Intent result = new Intent();
		cursor.moveToPosition(position);
		// Column 1 of the listNotes cursor is joined to the folder, for example "work" and "a.3gp"
		// give "work/a.3gp"; a null folder returns the bare name.
		result.putExtra("filename", (folder == null ? "" : folder + "/") + cursor.getString(1));
		setResult(RESULT_OK, result);		
		finish();
	}
	
	/**
	 * Returns false for any item other than add, so the framework handles the rest.
	 */
	@Override
    public boolean onMenuItemSelected(int fid, MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.add: // user create new note in this folder, switch to editor
			Intent intent = new Intent();
        	intent.putExtra("filename", (String) null);        	
    		intent.putExtra("folder", folder);
    		setResult(RESULT_OK, intent);
    		finish();
						
			break;			 
		default:
			result = false;
		}

        return result;        
    }
    
	@Override
	public void onPause() {
		super.onPause();
		
		// Released only if held, since the lock is taken in onResume; it keeps the screen dimmed
		// on while the list is in front.
		if (wakeLock.isHeld())
			wakeLock.release();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wakeLock.acquire();
	}
}
