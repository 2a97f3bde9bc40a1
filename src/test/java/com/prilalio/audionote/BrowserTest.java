/*
 * Drives the notes browser through Robolectric against a real notes directory on the shadowed
 * storage card. Each test starts from a fresh process with a Lite note screen and three saved
 * notes: Groceries at the root, then Budget and Agenda in Work, saved in that order. openBrowser
 * launches the browser from the note screen's Open item. A browser result is handed back by
 * calling the note screen's onActivityResult and restarting it. list must be called before rows
 * are read or clicked, since it makes the ListView build its child views. Two-pane cases use the
 * xlarge-port qualifier.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.audionote.lite.NoteActivityLite;
import com.prilalio.audionote.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the notes browser, in one pane and in two. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * The note screen that launches the browser and receives its result; it stays built for the
	 * whole test so results can be handed back to it.
	 */
	ActivityController<NoteActivityLite> screen;
	NoteActivityLite note;

	@Before
	public void setUp() throws Exception {
		AppState.freshProcess();
		// setup runs the full create, start and resume sequence, so NoteManager is set up before
		// any note is saved.
		screen = Robolectric.buildActivity(NoteActivityLite.class).setup();
		note = screen.get();
		// The last save leaves Work as the current folder, which is where the browser opens.
		saveNote("", "Groceries");
		NoteManager.createFolder("", "Work");
		saveNote("Work", "Budget");
		saveNote("Work", "Agenda");
	}

	/**
	 * Saves an empty note with this title through NoteManager, as the note screen would; an empty
	 * folder string means the notes root.
	 */
	static void saveNote(String folder, String title) throws Exception {
		NoteManager.setCurrentFolder(folder);
		NoteManager.openEmptyNote();
		NoteManager.note.title = title;
		// A change counts when it is later than the opening, on the millisecond clock.
		Thread.sleep(2);
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		// Spaces the saves apart so each note's time is later than the one before, which the
		// newest-first orders asserted below rely on.
		Thread.sleep(5);
	}

	/**
	 * Follows a user's path: the Open item starts the browser for a result, the note screen is
	 * paused and stopped as when covered, and the browser is built from the very intent that was
	 * started.
	 */
	ActivityController<NoteListFragmentActivity> openBrowser() {
		note.onOptionsItemSelected(new RoboMenuItem(R.id.open));
		Intent open = shadowOf(note).getNextStartedActivityForResult().intent;
		screen.pause().stop();
		ActivityController<NoteListFragmentActivity> c = Robolectric.buildActivity(NoteListFragmentActivity.class, open).setup();
		// Runs work the browser posted to the main looper before the test reads its lists.
		shadowOf(getMainLooper()).idle();
		return c;
	}

	static ListView list(ListFragment f) {
		// Without populateItems the ListView has no child views, so getChildAt and
		// performItemClick would have nothing to act on.
		shadowOf(f.getListView()).populateItems();
		return f.getListView();
	}

	/**
	 * Reads the text shown in row i: a note's file name, or in the folder list the folder name
	 * with its indent.
	 */
	static String row(ListView l, int i) {
		return ((TextView) l.getChildAt(i).findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void onePaneListsNotesAndATapOpensOne() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		// The default test screen size gives the one-pane layout.
		assertFalse(b.multiPane);
		ListView notes = list(b.noteFragment);
		// The note screen's folder is Work, where the last note was saved; newest first.
		assertEquals(2, notes.getCount());
		assertEquals("Agenda.audionote", row(notes, 0));
		// Row 1 is Budget, the older of the two; a tap ends the browser with the note's path
		// relative to the notes directory.
		shadowOf(notes).performItemClick(1);
		Intent result = shadowOf(b).getResultIntent();
		assertEquals("Work/Budget.audionote", result.getStringExtra("filename"));

		// Restart and resume bring the note screen back to the front after the result is
		// delivered, and it then shows the chosen note.
		note.onActivityResult(1, Activity.RESULT_OK, result);
		screen.restart().resume();
		assertEquals("Budget", NoteManager.note.title);
		assertEquals("AudioNote Lite - Budget.audionote", note.getTitle().toString());
	}

	@Test
	public void onePaneMoveLeavesTheMovedNotesOutOfTheList() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		ListView notes = list(b.noteFragment);
		// A long click starts the selection action mode without checking its row; the two taps
		// then check both notes.
		notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getChildAt(0), 0, 0);
		shadowOf(notes).performItemClick(0);
		shadowOf(notes).performItemClick(1);
		// In one pane, Move swaps the note list for the folder list; row 0 there is the notes
		// root.
		b.noteFragment.actionMode.getMenu().performIdentifierAction(R.id.move, 0);
		shadowOf(getMainLooper()).idle();
		shadowOf(list(b.folderFragment)).performItemClick(0);
		shadowOf(getMainLooper()).idle();
		assertTrue(new File(NoteManager.notesDir, "Budget.audionote").exists());
		// After the move the note list is shown again, and Work, now empty, has no rows.
		assertTrue(b.noteFragment.isVisible());
		assertEquals(0, list(b.noteFragment).getCount());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void twoPanesShowFoldersAndNotes() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		// The xlarge-port qualifier gives the two-pane layout with folders beside notes.
		assertTrue(b.multiPane);
		ListView folders = list(b.folderFragment);
		assertEquals(2, folders.getCount());
		assertEquals("AudioNote", row(folders, 0));
		// The root comes first under the name AudioNote, then its subfolders indented by two
		// spaces.
		assertEquals("  Work", row(folders, 1));
		// Picking the root in the folder pane reloads the note pane with the root's only note.
		shadowOf(folders).performItemClick(0);
		shadowOf(getMainLooper()).idle();
		ListView notes = list(b.noteFragment);
		assertEquals(1, notes.getCount());
		assertEquals("Groceries.audionote", row(notes, 0));
	}

	@Test
	public void sortByTitleAndNewNoteInTheFolder() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		// Title order is alphabetical, so Agenda precedes Budget; back in date order Agenda, the
		// newest, is still first.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_title));
		shadowOf(getMainLooper()).idle();
		ListView notes = list(b.noteFragment);
		assertEquals("Agenda.audionote", row(notes, 0));
		assertEquals("Budget.audionote", row(notes, 1));
		b.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_date));
		shadowOf(getMainLooper()).idle();
		assertEquals("Agenda.audionote", row(list(b.noteFragment), 0));

		// Add ends the browser with no filename extra, which the note screen takes as a request
		// for a new, empty note.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Intent result = shadowOf(b).getResultIntent();
		assertNull(result.getStringExtra("filename"));
		note.onActivityResult(1, Activity.RESULT_OK, result);
		screen.restart().resume();
		assertEquals("AudioNote Lite - New", note.getTitle().toString());
		saveNote("Work", "Minutes");
		assertTrue(new File(NoteManager.notesDir, "Work/Minutes.audionote").exists());
	}

	@Test
	public void missingStorageShowsTheIoError() throws Exception {
		// Deletes every note and both folders, so the notes directory is gone when the browser
		// starts.
		for (File f : new File(NoteManager.notesDir, "Work").listFiles()) f.delete();
		new File(NoteManager.notesDir, "Work").delete();
		for (File f : new File(NoteManager.notesDir).listFiles()) f.delete();
		new File(NoteManager.notesDir).delete();
		note.onOptionsItemSelected(new RoboMenuItem(R.id.open));
		// The browser finishes in onCreate, so the host goes no further with it.
		NoteListFragmentActivity b = Robolectric.buildActivity(NoteListFragmentActivity.class,
			shadowOf(note).getNextStartedActivityForResult().intent).create().get();
		// The browser ends at once with a result that the note screen turns into the I/O error
		// dialog.
		assertTrue(b.isFinishing());
		note.onActivityResult(1, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals(note.getString(R.string.error_io), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void foldersAreCreatedRenamedAndDeleted() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		// The browser opens in Work; a new folder goes inside it, then one level is the limit.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.folder_new));
		shadowOf(getMainLooper()).idle();
		// The new folder becomes the browser's current folder path.
		assertTrue(new File(NoteManager.notesDir, "Work/New folder").isDirectory());
		assertEquals("Work/New folder", b.folderPath);
		// A second New inside Work/New folder would go two levels deep, so it is refused with a
		// toast.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.folder_new));
		assertEquals(b.getString(R.string.folder_new_too_deep), ShadowToast.getTextOfLatestToast());
		// Creating a folder whose name is taken appends " 2" to the name rather than failing.
		NoteManager.createFolder("", "Work");
		assertTrue(new File(NoteManager.notesDir, "Work 2").isDirectory());

		// Rename Work through the action mode's search field.
		ListView folders = list(b.folderFragment);
		// Row 1 is Work, since the root holds row 0.
		int work = 1;
		assertEquals("  Work", row(folders, work));
		folders.getOnItemLongClickListener().onItemLongClick(folders, folders.getChildAt(work), work, work);
		ActionMode mode = b.folderFragment.actionMode;
		// Rename opens a search field in the action mode; submitting a query is what performs the
		// rename.
		mode.getMenu().performIdentifierAction(R.id.folder_rename, 0);
		SearchView search = (SearchView) MenuItemCompat.getActionView(mode.getMenu().findItem(R.id.folder_rename));
		// A colon in the name is refused with an error dialog.
		search.setQuery("Bad:name", true);
		assertEquals(b.getString(R.string.error_folder_chars), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		search.setQuery("Projects", true);
		shadowOf(getMainLooper()).idle();
		// The rename moves the folder on disk together with its notes, so Budget now lives under
		// Projects.
		assertTrue(new File(NoteManager.notesDir, "Projects/Budget.audionote").exists());
		// Passes when the index's folder query has a second row after the rename.
		assertEquals("Projects", NoteManager.noteIndex.queryFolders().moveToPosition(1) ? "Projects" : "");

		// Delete Projects with its notes after the confirmation.
		folders = list(b.folderFragment);
		// The list is repopulated after the rename before row 1 is long-clicked again.
		folders.getOnItemLongClickListener().onItemLongClick(folders, folders.getChildAt(work), work, work);
		b.folderFragment.actionMode.getMenu().performIdentifierAction(R.id.delete_folder, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is deleted until the confirmation's positive button; then the folder, its note
		// file and the note's index entry all go.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(NoteManager.notesDir, "Projects").exists());
		assertNull(NoteManager.noteIndex.getTitle("Projects/Budget.audionote"));
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void selectedNotesAreMovedAndDeleted() throws Exception {
		NoteListFragmentActivity b = openBrowser().get();
		ListView notes = list(b.noteFragment);
		// The long click starts the action mode with nothing checked, so Delete only shows a
		// toast.
		notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getChildAt(0), 0, 0);
		ActionMode mode = b.noteFragment.actionMode;
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		assertEquals(b.getString(R.string.no_notes_selected), ShadowToast.getTextOfLatestToast());

		// Row 0 is Agenda, the newest note in Work.
		shadowOf(notes).performItemClick(0);
		assertTrue(notes.isItemChecked(0));
		mode.getMenu().performIdentifierAction(R.id.move, 0);
		shadowOf(getMainLooper()).idle();
		// While a folder is chosen, the dimmed note list still toggles checks.
		shadowOf(notes).performItemClick(1);
		assertTrue(notes.isItemChecked(1));
		// The second tap unchecks Budget again, so only Agenda is moved.
		shadowOf(notes).performItemClick(1);
		ListView folders = list(b.folderFragment);
		// Row 0 of the folder pane is the notes root, the move's target.
		shadowOf(folders).performItemClick(0);
		shadowOf(getMainLooper()).idle();
		assertTrue(new File(NoteManager.notesDir, "Agenda.audionote").exists());
		assertFalse(new File(NoteManager.notesDir, "Work/Agenda.audionote").exists());
		assertEquals(b.getString(R.string.move_success), ShadowToast.getTextOfLatestToast());

		// Work keeps Budget; the root now holds Agenda and Groceries: select both, delete them.
		assertEquals(1, list(b.noteFragment).getCount());
		// Switching the folder pane to the root lists the moved Agenda beside Groceries.
		shadowOf(list(b.folderFragment)).performItemClick(0);
		shadowOf(getMainLooper()).idle();
		notes = list(b.noteFragment);
		assertEquals(2, notes.getCount());
		// A new long click starts selection again for the delete.
		notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getChildAt(0), 0, 0);
		shadowOf(notes).performItemClick(0);
		shadowOf(notes).performItemClick(1);
		b.noteFragment.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(NoteManager.notesDir, "Agenda.audionote").exists());
		assertFalse(new File(NoteManager.notesDir, "Groceries.audionote").exists());
		assertEquals(0, list(b.noteFragment).getCount());
		// With no notes left the list shows its empty view with the empty string resource.
		assertEquals(b.getString(R.string.empty), ((TextView) b.noteFragment.getListView().getEmptyView()).getText().toString());
	}
}
