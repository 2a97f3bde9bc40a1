/*
 * Drives the Lite note screen, the importer and the note pickers under Robolectric, and checks the
 * .audionote files and the note index they leave behind. Each test starts from
 * AppState.freshProcess(). A test that calls it again midway then checks what a new start shows
 * from the files written before. The helpers start an activity and run the main looper, fill the
 * title and text boxes, and read a box back. Saving is driven by lifecycle steps such as pause, so
 * the order of pause, stop and destroy against the file checks matters.
 */
package com.prilalio.audionote;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.prilalio.audionote.lite.NoteActivityLite;
import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.media.AudioFormatInfoTest;
import com.prilalio.util.RecordFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (save, reopen), 12 (delete), 13 (import), 14 (recovery) and 22 (pickers). */
@RunWith(RobolectricTestRunner.class)
public class NoteFilesTest {
	@Before
	public void setUp() throws Exception {
		AppState.freshProcess();
	}

	/**
	 * Builds and sets up the activity, then idles the main looper so work posted during setup has
	 * run before the caller looks at views or files. A null intent is passed to buildActivity as
	 * it is.
	 */
	static ActivityController<NoteActivityLite> start(Intent intent) {
		ActivityController<NoteActivityLite> c = Robolectric.buildActivity(NoteActivityLite.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		return c;
	}

	/**
	 * Writes straight into the two boxes; saving is left to the lifecycle steps the caller drives
	 * afterwards.
	 */
	static void type(Activity a, String title, String text) {
		((EditText) a.findViewById(R.id.title)).setText(title);
		((EditText) a.findViewById(R.id.noteText)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void typedNoteIsSavedOnPauseAndReopenedAtNextStart() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Shopping", "milk\neggs");
		// Pausing, stopping and destroying the screen must write the note under the title's name,
		// with note.xml as its first entry and the title recorded in the index.
		c.pause().stop().destroy();
		File f = new File(NoteManager.notesDir, "Shopping.audionote");
		assertEquals("note.xml", RecordFile.list(f).get(0).first.getName());
		assertEquals("Shopping", NoteManager.noteIndex.getTitle("Shopping.audionote"));

		// The second start comes after freshProcess again, so the title and text it shows must
		// come from what the first run wrote.
		AppState.freshProcess();
		NoteActivityLite a = start(null).get();
		assertEquals("AudioNote Lite - Shopping.audionote", a.getTitle().toString());
		assertEquals("Shopping", text(a, R.id.title));
		// startsWith is used, so anything the box holds after the typed lines does not fail the
		// check.
		assertTrue(text(a, R.id.noteText).startsWith("milk\neggs"));
	}

	@Test
	public void deleteAsksAndYesDeletesTheNote() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Gone", "x");
		// A pause and resume saves the note but keeps the same activity, so the menu item can be
		// chosen on it afterwards.
		c.pause().resume();
		File f = new File(NoteManager.notesDir, "Gone.audionote");
		assertTrue(f.exists());

		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.del));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button must leave the file in place; the looper is idled so any work posted
		// by the click has run before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(f.exists());

		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.del));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Yes removes the file and its index entry and leaves the screen on an empty new note.
		assertFalse(f.exists());
		assertNull(NoteManager.noteIndex.getTitle("Gone.audionote"));
		assertEquals("AudioNote Lite - New", c.get().getTitle().toString());
		assertEquals("", text(c.get(), R.id.title));
	}

	@Test
	public void importedNoteIsCopiedAndOpened() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Lecture", "notes");
		c.pause().stop().destroy();
		// tmpDir/.. puts the copy outside the notes folder, like a file received from elsewhere.
		File outside = new File(NoteManager.tmpDir, "../Mail attachment.audionote");
		Files.copy(new File(NoteManager.notesDir, "Lecture.audionote").toPath(), outside.toPath());

		AppState.freshProcess();
		Activity importer = Robolectric.buildActivity(NoteImporterActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup().get();
		// The importer copies the file and finishes at once, handing off to NoteActivityLite with
		// an intent that the next start reuses. The title inside stays Lecture although the file
		// name differs.
		assertTrue(importer.isFinishing());
		Intent open = shadowOf(importer).getNextStartedActivity();
		assertEquals(NoteActivityLite.class.getName(), open.getComponent().getClassName());
		assertTrue(new File(NoteManager.notesDir, "Mail attachment.audionote").exists());

		NoteActivityLite a = start(open).get();
		assertEquals("AudioNote Lite - Mail attachment.audionote", a.getTitle().toString());
		assertEquals("Lecture", text(a, R.id.title));
	}

	@Test
	public void importWhileInASubfolderKeepsTheTopLevelNoteOfThatName() throws Exception {
		// Work/Agenda is saved last, just before the import. The imported Lecture must not replace
		// the top-level Lecture of the same name but take the next free name, and the old file
		// must stay byte for byte the same.
		start(null);
		BrowserTest.saveNote("", "Other");
		File outside = new File(NoteManager.tmpDir, "../Lecture.audionote");
		Files.copy(new File(NoteManager.notesDir, "Other.audionote").toPath(), outside.toPath());
		BrowserTest.saveNote("", "Lecture");
		File lecture = new File(NoteManager.notesDir, "Lecture.audionote");
		byte[] before = Files.readAllBytes(lecture.toPath());
		NoteManager.createFolder("", "Work");
		BrowserTest.saveNote("Work", "Agenda");

		Activity importer = Robolectric.buildActivity(NoteImporterActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup().get();
		// The open extra carries the name relative to the notes folder, here with no folder part.
		assertEquals("Lecture (2).audionote", shadowOf(importer).getNextStartedActivity().getStringExtra("com.prilalio.audionote.open"));
		assertTrue(new File(NoteManager.notesDir, "Lecture (2).audionote").exists());
		assertArrayEquals(before, Files.readAllBytes(lecture.toPath()));
	}

	@Test
	public void importOfAnotherFileShowsAnErrorWhoseOkCloses() throws Exception {
		// A .txt file is not a note, so the importer shows an error and stays open until OK is
		// pressed, then finishes.
		File txt = File.createTempFile("list", ".txt");
		Files.write(txt.toPath(), "hello".getBytes());
		Activity importer = Robolectric.buildActivity(NoteImporterActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt))).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(importer.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(importer.isFinishing());
	}

	@Test
	public void unsavedTextAndRecordingLeftByACrashAreRecovered() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Crash", "before");
		// The pause saves Crash with the text before; the steps below change only the note in
		// memory, the temp xml and a wav in tmpDir.
		c.pause();
		// The process dies while recording: the temp xml has the newer text and the recording
		// was never copied into the note.
		NoteManager.note.fulltext = "after";
		NoteManager.note.markModified();
		NoteManager.note.saveToFile(NoteManager.xmlFile);
		AudioFormatInfoTest.record(new File(NoteManager.tmpDir, "record0.wav"));

		AppState.freshProcess();
		// The new start is expected to take the temp xml over the saved file and copy record0.wav
		// into Crash.audionote. It must also give the note one recording of about 1000 ms, within
		// 50.
		NoteActivityLite a = start(null).get();
		assertEquals("AudioNote Lite - Crash.audionote", a.getTitle().toString());
		assertTrue(text(a, R.id.noteText).startsWith("after"));
		assertEquals(1, NoteManager.audioFiles.size());
		assertNotNull(RecordFile.find(new File(NoteManager.notesDir, "Crash.audionote"), "record0.wav"));
		assertEquals(1000, NoteManager.note.recordDuration, 50);
	}

	@Test
	public void damagedNoteOpensTolerantlyWithAWarning() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Damaged", "text");
		c.pause();
		File f = new File(NoteManager.notesDir, "Damaged.audionote");
		// A photo, then a recording whose entry says 0 bytes, after which the xml is lost.
		File wav = AudioFormatInfoTest.record(new File(NoteManager.tmpDir, "../rec.wav"));
		// The note file is emptied and rebuilt by hand: an entry named photo.png holding the wav's
		// bytes, a record0.wav entry appended from null, then the wav's bytes written raw after
		// it.
		new RandomAccessFile(f, "rw").getChannel().truncate(0).close();
		RecordFile.append(f, wav, "photo.png");
		RecordFile.append(f, null, "record0.wav");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f, true)) {
			out.write(Files.readAllBytes(wav.toPath()));
		}
		// An empty note is open before the browser result arrives.
		NoteManager.openEmptyNote();

		// The browser hands the path from the notes folder, with its leading "/" at the top.
		c.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("filename", "/Damaged.audionote"));
		shadowOf(getMainLooper()).idle();
		// The open goes through with the warn_corrupt message shown, and the record0.wav entry
		// must now report the full wav length.
		assertEquals(c.get().getString(R.string.warn_corrupt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Damaged", NoteManager.note.title);
		assertEquals(1, NoteManager.audioFiles.size());
		assertEquals("photo.png", NoteManager.note.images.get(0).filename);
		assertEquals(wav.length(), RecordFile.find(f, "record0.wav").first.getSize());

		// Saved again, the note keeps the repaired recording that now lies behind the photo.
		NoteManager.note.markModified();
		// The second pause saves again after markModified; the size check shows the repaired entry
		// survives the rewrite.
		c.pause();
		assertEquals(wav.length(), RecordFile.find(f, "record0.wav").first.getSize());
	}

	@Test
	public void notePickersReturnTheTappedNote() throws Exception {
		ActivityController<NoteActivityLite> c = start(null);
		type(c.get(), "Picked", "x");
		c.pause();

		// This picker takes its folder from the extra and answers with a path starting with a
		// slash; the v11 picker below answers with the bare file name.
		Activity picker = Robolectric.buildActivity(NotesListActivity.class,
			new Intent().putExtra("folder", "")).setup().get();
		ListView list = ((android.app.ListActivity) picker).getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals("/Picked.audionote", shadowOf(picker).getResultIntent().getStringExtra("filename"));

		BrowserTest.saveNote("", "Other");
		// Saving Other gives the v11 list two rows.
		com.prilalio.audionote.v11.NotesListActivity v11 = Robolectric.buildActivity(com.prilalio.audionote.v11.NotesListActivity.class).setup().get();
		ListView list2 = v11.getListView();
		shadowOf(list2).populateItems();
		// A long press opens the edit mode with a check box on every row; checking a row
		// enables delete.
		list2.getOnItemLongClickListener().onItemLongClick(list2, list2.getChildAt(0), 0, 0);
		shadowOf(list2).populateItems();
		assertNotNull(list2.getChildAt(0).findViewById(R.id.checkBox1));
		shadowOf(list2).performItemClick(0);
		// actionMode is private, so it is read by reflection to reach its menu.
		java.lang.reflect.Field field = v11.getClass().getDeclaredField("actionMode");
		field.setAccessible(true);
		android.view.ActionMode mode = (android.view.ActionMode) field.get(v11);
		assertTrue(mode.getMenu().findItem(R.id.delete).isEnabled());
		// Finishing the action mode leaves edit mode, after which a tap on the second row returns
		// that note.
		mode.finish();
		shadowOf(list2).populateItems();
		shadowOf(list2).performItemClick(1);
		assertEquals("Picked.audionote", shadowOf(v11).getResultIntent().getStringExtra("filename"));
	}
}
