/*
 * Lets the user browse note folders and pick a note, then returns the chosen file path to the
 * caller through setResult and finish. It can also return a request to create a note in the
 * current folder. onCreate reloads the note index and picks a layout: if fragment_container exists
 * it runs single-pane, swapping the folder list and the note list in one container with show/hide
 * transactions; otherwise both fragments come from the layout side by side. Folder picks arrive
 * through setCurrentFolder and note picks through onNoteSelected, and the multiPane, showingNotes
 * and selectingNotes flags decide what each does and what the action bar shows. Moving notes runs
 * in order: startSelectionMode, a folder pick that moves the checked notes, then endSelectionMode.
 */
package com.prilalio.audionote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Toast;

import com.prilalio.audionote.lite.R;
import com.prilalio.util.ScreenMetrics;

import java.io.File;
import java.io.IOException;

public class NoteListFragmentActivity extends ActionBarActivity
implements FolderEditListener, NoteSelectedListener  {    

	// gui controls 
	NoteListFragment noteFragment;
	FolderListFragment folderFragment;
	/**
	 * Set by startSelectionMode and finished and cleared by endSelectionMode, so it is non-null
	 * only while selectingNotes is true.
	 */
	private android.support.v7.view.ActionMode actionMode;  
	Menu optionsMenu;

	// helpers
	ActivityQueue activityQueue; 
	private AppDialogs dialogHelper;

	// gui state data
	String folderPath;
	String pendingFolder = "";	// folder to show again when going back from the folder list
	int firstVisiblePosition;
	/**
	 * In a recreated single-pane activity, onCreate returns before clearing this, so it becomes
	 * false only through the isMultiPane value read back in onRestoreInstanceState.
	 */
	boolean multiPane = true;
	/**
	 * In single-pane this is true while the note list is the visible pane; it drives the title,
	 * the menus, and what onResume and BACK do.
	 */
	boolean showingNotes = true;
	boolean selectingNotes = false;
	/**
	 * Passed to loadFolder on every reload; either sort menu item flips it.
	 */
	boolean sortByDate = true;
	/**
	 * Acquired in onResume and released in onPause, so the screen stays on, dimmed, only while
	 * this activity is in front.
	 */
	PowerManager.WakeLock wakeLock;

	public NoteListFragmentActivity() {
		super();
		activityQueue = new ActivityQueue(this);
	}

	/**
	 * Only below API 11, each menu icon is rescaled to a 48x48 bitmap; every icon must be a
	 * BitmapDrawable or the cast throws.
	 */
	public static void scaleMenuIcons(Context c, Menu menu) {		
		if (android.os.Build.VERSION.SDK_INT < 11)
			for(int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Bitmap iconBmp = ((BitmapDrawable)item.getIcon()).getBitmap();
				iconBmp = Bitmap.createScaledBitmap(iconBmp, 48, 48, true); 
				item.setIcon(new BitmapDrawable(c.getResources(), iconBmp));			
			}
	}

	/* clear checkbox images from list items and the list itself */

	public static void clearListChoices(ListView list) {
		// clearChoices resets only the list's checked state, so each laid-out row that implements
		// Checkable is also unchecked by hand to drop its drawn check mark.
		list.clearChoices();
		int childCount = list.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (list.getChildAt(i) instanceof Checkable)
				((Checkable) list.getChildAt(i)).setChecked(false);
		}
	}

	// switch to list of folders
	private void showFolderList(String startEditFolder) {
		// In two-pane the folder list is always on screen, so there is nothing to switch.
		if (multiPane)
			return;		
		pendingFolder = folderPath;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(folderFragment);
		ft.hide(noteFragment);
		// This back-stack entry is what popBackStack in endSelectionMode and in sorting undoes.
		ft.addToBackStack(null);
		ft.commit();
		folderFragment.stopEditing();
		showingNotes = false;			
		updateActionBar();	
	}

	private void updateSortMenu() {
		// With the folder list showing in single-pane, onCreateOptionsMenu inflates only
		// folder_menu, so the sort items are not in optionsMenu to look up.
		if (!multiPane && !showingNotes)
			return;

		MenuItem sortByDateItem = optionsMenu.findItem(R.id.sort_by_date);
		MenuItem sortByTitleItem = optionsMenu.findItem(R.id.sort_by_title);

		// Only the opposite order is offered: with sortByDate true, "sort by title" shows and
		// "sort by date" hides.
		sortByDateItem.setVisible(!sortByDate);
		sortByTitleItem.setVisible(sortByDate);
	}

	// show an appropriate title, menu and back/up indicator on the action bar
	private void updateActionBar() {
		if (multiPane) {
			setTitle(R.string.open);
			getSupportActionBar().setIcon(getApplication().getApplicationInfo().icon);
		} else {
			// For example, folderPath "work/ideas" gives the title "ideas"; an empty path gives
			// "AudioNote", and the folder list shows the open string.
			String title = (showingNotes) ?
					(folderPath.equals("") ? 
							"AudioNote" : new File(folderPath).getName()) :
								getResources().getString(R.string.open);

			getSupportActionBar().setTitle(title);	

			// update back/up indicator
			getSupportActionBar().setIcon(R.drawable.ic_menu_archive);

			// Up is offered only over the note list because android.R.id.home calls
			// showFolderList; the menu is then rebuilt so the inflated menus follow showingNotes.
			getSupportActionBar().setDisplayHomeAsUpEnabled(showingNotes);

			getSupportActionBar().setHomeButtonEnabled(showingNotes);

			// update action items
			supportInvalidateOptionsMenu();			
		}
	}

	// dialog arguments are only supported from API level 8
	public void showDialogWithArgs(int id, Bundle args) {
		// Activity caches dialogs by id, so the old one is removed first so onCreateDialog builds
		// a fresh dialog with these args.
		removeDialog(id);
		if (Build.VERSION.SDK_INT >= 8)
			showDialog(id, args);
		else
			showDialog(id);
	}


	// browse to selected folder
	@Override
	public void setCurrentFolder(String selectedFolder) {
		// different action if in folder selection mode
		if (selectingNotes) {
			// While selecting, the picked folder is the move destination; on IOException dialog 0
			// shows in place of the toast, and selection mode ends either way.
			try {
				noteFragment.moveCheckedNotes(selectedFolder);
				Toast.makeText(this,
						R.string.move_success, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				showDialog(0);
			}

			endSelectionMode();
		}
		else {
			folderPath = selectedFolder;
			if (multiPane) {
				noteFragment.loadFolder(folderPath, sortByDate);
			}			
			else {
				// show note list
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();				

				// The first pick in single-pane creates the note fragment with folder and sort
				// order as arguments, which its onStart loads; later picks reload the existing
				// fragment.
				if (noteFragment == null) {
					noteFragment = new NoteListFragment();

					Bundle args = new Bundle();
					args.putString("folder", folderPath);
					args.putBoolean("sortByDate", sortByDate);
					noteFragment.setArguments(args);
					ft.add(R.id.fragment_container, noteFragment, "NoteListFragment");
				}
				else {
					noteFragment.loadFolder(folderPath, sortByDate);
					ft.show(noteFragment);
				}

				ft.hide(folderFragment);
				ft.commit();
				showingNotes = true;
			}
			updateActionBar();
		}        
	}

	@Override
	public void setSelectionMode(boolean selecting) {
		// Only in two-pane: the note list fades to 25% opacity and ignores taps while a
		// destination folder is chosen, then is restored when selecting is false.
		if (multiPane) { 
			NoteListFragment noteFragment = (NoteListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.article_fragment);
			if (noteFragment != null) {
				noteFragment.getView().setAlpha(selecting ? 0.25f : 1.0f);
				noteFragment.setEnabled(!selecting);
			}
		}
	}

	// return value to caller
	@Override
	public void onNoteSelected(String noteName) {
		Intent result = new Intent();
		// For example, folderPath "work" and note "a.3gp" give "work/a.3gp"; a null folderPath
		// returns the bare name.
		result.putExtra("filename", (folderPath == null ? "" : folderPath + "/") + noteName);
		setResult(RESULT_OK, result);
		finish();
	}

	// intercept BACK key in single-pane layout:
	// go back from the folder list to the previously shown notes
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				!multiPane) {
			// BACK over the folder list with no folder edit in progress reopens pendingFolder
			// instead of leaving; every other case gets default handling.
			if (!showingNotes && !folderFragment.isEditing) { 				
				setCurrentFolder(pendingFolder);
				updateActionBar();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// start folder move selection
	public void startSelectionMode(android.support.v7.view.ActionMode controlActionMode) {
		setSelectionMode(true);                  

		// switch to folder list view in single-pane layout
		if (!multiPane) {
			folderFragment.stopEditing();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.show(folderFragment);
			ft.hide(noteFragment);
			ft.addToBackStack(null);
			ft.commit();		 	   
		}

		// No folder row starts out checked when the destination is chosen.
		clearListChoices(folderFragment.getListView());
		actionMode = controlActionMode;
		// From here setCurrentFolder treats the next folder pick as the move destination.
		selectingNotes = true;                
	}

	// create new folder 
	void createFolder(String parent) {
		try {
			// The returned path of the new folder becomes folderPath; the RefreshRunnable is
			// posted so it runs on the UI thread after the current event.
			folderPath = NoteManager.createFolder(parent, 
					getResources().getString(R.string.folder_new_name));
			folderFragment.stopEditing();
			folderFragment.getListView().post(new RefreshRunnable(this));	        		        	
		} catch (IOException e) {
			e.printStackTrace();        		
			showDialog(0);
		}        
	}

	// delete current folder
	public void deleteFolder() {
		try {
			// Works on the folder being edited; on IOException only dialog 0 shows and editing is
			// not stopped.
			NoteManager.deleteFolder(folderFragment.editFolder);
			folderFragment.selectFolder(folderFragment.editFolder);
			folderFragment.stopEditing();
		} catch (IOException e) {
			showDialog(0);
		}
	}

	public void deleteNotes() throws IOException {
		// Read before the delete because loadFolder swaps the cursor and resets the list.
		firstVisiblePosition = noteFragment.getListView().getFirstVisiblePosition();		 		

		try {
			noteFragment.deleteCheckedNotes();

			Toast.makeText(this, R.string.delete_success, 
					Toast.LENGTH_SHORT).show();
		} finally {
			// The reload in finally runs even when a delete throws partway, so notes already
			// removed drop off the list; the IOException still reaches the caller and the toast is
			// skipped.
			noteFragment.loadFolder(folderPath, sortByDate);
		}

		// restore the scroll position after the list was reloaded
		if (Build.VERSION.SDK_INT >= 11)
			noteFragment.getListView().post(new ScrollRunnable(this));			        		
	}

	public void endSelectionMode() {
		// Only while selecting; in single-pane popBackStack undoes the show/hide from
		// startSelectionMode, and setSelectionMode(false) restores the faded note list in
		// two-pane.
		if (selectingNotes) {
			selectingNotes = false;
			actionMode.finish();
			actionMode = null;

			// update action bar only after current message queue 
			// has been finished
			folderFragment.getListView().post(new MoveNotesRunnable(this));

			// if in single-pane mode, return to file list
			if (!multiPane)
				getSupportFragmentManager().popBackStack();
			setSelectionMode(false);
		}
	}    

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		AudioNoteApplication.appendLog("NoteListFragmentActivity.onCreate");
		PowerManager pm =
				(PowerManager)
				getSystemService(Context.POWER_SERVICE);                

		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NotesList");

		try {
			// An IOException is only logged and start-up goes on; a NullPointerException ends the
			// activity with an "error" extra before any layout is set.
			NoteManager.noteIndex.reload();
		} catch (IOException e) {        	
			e.printStackTrace();                
		} catch (NullPointerException e) {
			// the null pointer is raised if media storage is missing
			Intent result = new Intent();
			result.putExtra("error", "true");	
			setResult(RESULT_OK, result);               
			finish();
			return;
		}

		setContentView(R.layout.news_articles);

		// choose layout type from view on device        
		if (findViewById(R.id.fragment_container) != null) {
			// single-pane layout
			if (savedInstanceState != null) {
				// restore state of existing fragments
				folderFragment = (FolderListFragment) getSupportFragmentManager()
						.findFragmentByTag("FolderListFragment");

				// Recreated single-pane: the fragment manager has restored the fragments, so they
				// are found by tag, and noteFragment is null if it was never shown. Returning here
				// skips the intent folder, so folderPath comes from onRestoreInstanceState.
				if (folderFragment == null)
					throw new RuntimeException("folderFragment not initialized properly");

				noteFragment = (NoteListFragment) getSupportFragmentManager()
						.findFragmentByTag("NoteListFragment");
				return;
			} else {
				// no, we don't have two panels, let's initialize one
				folderFragment = new FolderListFragment();

				// Add the fragment to the 'fragment_container' FrameLayout

				getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, folderFragment, "FolderListFragment").commit();

				multiPane = false;
				showingNotes = true;
			}
		} else {
			// two-pane layout: both fragments come from the layout
			folderFragment = (FolderListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.headlines_fragment);

			noteFragment = (NoteListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.article_fragment);
		}        
		// On first start, folderPath comes from the intent's "folder" extra; the intent must carry
		// extras.
		if (folderPath == null)
			folderPath = getIntent().getExtras().getString("folder");   
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// dialogHelper is built in onResume, so a dialog asked for before the first onResume comes
		// back null and only an error is logged.
		if (dialogHelper != null)
			dialog = dialogHelper.createDialog(id, args);
		else
			Log.e("NoteListFragmentActivity", "Attempt to create dialog (" + id + ") without helper");
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept for updateSortMenu, which looks items up after the menu was built.
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();

		// show folder-related menu in single view and multi-pane layout
		if (multiPane || !showingNotes)
			inflater.inflate(R.menu.folder_menu, menu);

		// show note-related menu in list-only view and multi-pane layout
		if (multiPane || showingNotes)
			inflater.inflate(R.menu.notelist_options, menu);

		scaleMenuIcons(this, menu);      
		updateSortMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		// intercept Up action, restore folder list in single pane view only
		case android.R.id.home:
			showFolderList(null);
			break;
		case R.id.folder_new:
			// limit the folder depth
			if (multiPane) {			
				// Worked depth: "" gives 0, "a" gives 2 and is allowed, "a/b" gives 3 and is
				// refused with a toast.
				int depth = (folderPath.equals("")) ? 0 : 
					folderPath.split("/").length + 1;

				if (depth <= 2)
					createFolder(folderPath);
				else   
					Toast.makeText(this, R.string.folder_new_too_deep,
							Toast.LENGTH_SHORT).show();
			}
			else folderFragment.startMoveMode();
			break;
		case R.id.sort_by_date:
		case R.id.sort_by_title:
			// Both items just flip the order; popBackStack drops any pending back-stack entry
			// before setCurrentFolder reloads with the new order.
			sortByDate = !sortByDate;
			// discard previous notes fragment so a new one would be created
			getSupportFragmentManager().popBackStack();
			setCurrentFolder(folderPath);
			updateSortMenu();
			break;
		case R.id.add: // user create new note in this folder, switch to editor
			Intent intent = new Intent();
			// A null filename plus the folder tells the caller to create a new note there.
			intent.putExtra("filename", (String) null);
			intent.putExtra("folder", folderPath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Guarded by isHeld because the lock is taken only in onResume.
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String reqFolder = savedInstanceState.getString("folder");
		if (reqFolder != null)
			folderPath = reqFolder;
		// A missing key gives false here, while the field itself starts true.
		sortByDate = savedInstanceState.getBoolean("sortByDate", false);
		multiPane = savedInstanceState.getBoolean("isMultiPane", multiPane);
		showingNotes = savedInstanceState.getBoolean("isShowingNotes", showingNotes);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();

		// Two-pane highlights the folder; single-pane reloads the note list or keeps the folder
		// list by hiding the note fragment.
		if (multiPane) { 
			// select current folder in the list
			folderFragment.selectFolder(folderPath);
		} else if (showingNotes) {
			setCurrentFolder(folderPath);			
		} else {
			folderFragment.stopEditing();
			// skip animation for initial layout
			getSupportFragmentManager().beginTransaction()
			.hide(noteFragment).commit();
		}

		// initialize dialog helper
		View view = multiPane ?
				findViewById(R.id.fragment_container_multipane) :
					findViewById(R.id.fragment_container);
		
		// Whichever container id matches the layout hosts the dialogs; having neither is treated
		// as fatal.
		if (view != null)
			dialogHelper = new AppDialogs(this, view);
		else throw new RuntimeException("null view setting AppHelper");

		updateActionBar();
	}    

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("folder", folderPath);
		state.putBoolean("sortByDate", sortByDate);
		state.putBoolean("isMultiPane", multiPane);
		state.putBoolean("isShowingNotes", showingNotes);
	}    

	@Override
	protected void onStart() {
		super.onStart();
		// setup appearance		

		// use full screen in landscape, except on large screens
		final int flags, orientation = getResources().getConfiguration().orientation; 
		boolean fullscreen = 
				(!ScreenMetrics.isLargeScreen()) 
				&& (orientation == Configuration.ORIENTATION_LANDSCAPE);	

		flags = fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0; 
		// The mask limits setFlags to FLAG_FULLSCREEN, so passing 0 clears fullscreen again when
		// the device turns back to portrait.
		getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
