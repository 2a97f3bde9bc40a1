/*
 * Checks the NoteManager calls that name, save, open, import, move and delete note files and
 * folders, working on the files and the note index with no activity. Each test resets through
 * AppState.freshProcess() and then initialises NoteManager with the Robolectric application.
 * saveNew saves a note with the given title in the current folder and returns the file name chosen
 * for it, which the naming and folder tests compare against.
 */
package com.prilalio.audionote;

import android.database.Cursor;

import com.prilalio.util.RecordFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ProtocolException;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NoteManagerTest {
	@Before
	public void setUp() throws Exception {
		AppState.freshProcess();
		NoteManager.initialize(RuntimeEnvironment.getApplication());
	}

	private static String saveNew(String title) throws Exception {
		BrowserTest.saveNote(NoteManager.getCurrentPath(), title);
		return NoteManager.noteFile.getName();
	}

	@Test
	public void noteFileNamesAreUniqueAndSafe() throws Exception {
		// Names follow the title: a clash adds (2), (3) and so on, and surrounding spaces are
		// trimmed, so " Same " clashes with Same. An empty title becomes Untitled, / : ? become
		// underscores, and a 25-character title is cut to its first 20.
		assertEquals("Same.audionote", saveNew("Same"));
		assertEquals("Same (2).audionote", saveNew("Same"));
		assertEquals("Same (3).audionote", saveNew(" Same "));
		assertEquals("Untitled.audionote", saveNew(""));
		assertEquals("a_b_c_d.audionote", saveNew("a/b:c?d"));
		assertEquals("12345678901234567890.audionote", saveNew("1234567890123456789012345"));
	}

	@Test
	public void resavingReplacesPhotoAndXmlInsteadOfPilingUp() throws Exception {
		File photo = new File(NoteManager.tmpDir, "../cat.png");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		NoteManager.openEmptyNote();
		NoteManager.addImage(photo.getPath());
		NoteManager.note.title = "Pet";
		Thread.sleep(2);
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		File f = NoteManager.noteFile;
		Thread.sleep(5);
		NoteManager.note.fulltext = "changed";
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		// After two saves the file holds exactly one photo entry and one note.xml, in that order.
		assertEquals(2, RecordFile.list(f).size());
		assertEquals("cat.png", RecordFile.list(f).get(0).first.getName());
		assertEquals("note.xml", RecordFile.list(f).get(1).first.getName());

		// Reopening must unpack cat.png back into tmpDir and read the second save's text.
		NoteManager.openNoteQuietly("Pet.audionote");
		assertTrue(NoteManager.note.fulltext.startsWith("changed"));
		assertEquals("cat.png", NoteManager.note.images.get(0).filename);
		assertTrue(new File(NoteManager.tmpDir, "cat.png").exists());
	}

	@Test
	public void entryNamesOutsideTheTempFolderAreRejected() throws Exception {
		saveNew("Good");
		File evil = new File(NoteManager.notesDir, "Evil.audionote");
		// The entry name ../../escape.xml points two levels above tmpDir, so opening the note must
		// fail with ProtocolException.
		RecordFile.append(evil, new File(NoteManager.notesDir, "Good.audionote"), "../../escape.xml");
		try {
			NoteManager.openNoteQuietly("Evil.audionote");
			fail();
		} catch (ProtocolException e) {
			assertTrue(e.getMessage().contains("invalid entry name"));
		}
	}

	@Test
	public void importRejectsOtherFilesAndAvoidsClashes() throws Exception {
		try {
			// A one-byte stream named x.txt must throw IOException. With an .audionote name even a
			// one-byte stream is accepted, and since it clashes with Mail it gets Mail (2).
			NoteManager.importNoteFile(new ByteArrayInputStream(new byte[1]), "x.txt");
			fail();
		} catch (java.io.IOException e) {
		}
		saveNew("Mail");
		assertEquals("Mail (2).audionote", NoteManager.importNoteFile(new ByteArrayInputStream(new byte[] { 1 }), "Mail.audionote"));
	}

	@Test
	public void nestedFoldersKeepTheirLevelsThroughRenameMoveAndDelete() throws Exception {
		NoteManager.createFolder("", "Work");
		NoteManager.createFolder("Work", "Sub");
		NoteManager.setCurrentFolder("Work/Sub");
		saveNew("Deep");
		NoteManager.setCurrentFolder("");
		saveNew("Deep");

		// In the folder cursor the third row is Work/Sub: column 1 the path, 2 the last name, 3
		// the depth 2 and 4 four spaces for that depth.
		Cursor folders = NoteManager.noteIndex.queryFolders();
		assertTrue(folders.moveToPosition(2));
		assertEquals("Work/Sub", folders.getString(1));
		assertEquals("Sub", folders.getString(2));
		assertEquals(2, folders.getInt(3));
		assertEquals("    ", folders.getString(4));

		// A subfolder whose name ends in its parent's keeps its name in the list and the rename.
		NoteManager.createFolder("Work", "HomeWork");
		NoteManager.setCurrentFolder("Work/HomeWork");
		saveNew("Chores");
		// Chores lies in Work/HomeWork, so Work itself must list no notes even though HomeWork
		// ends in Work.
		assertEquals(0, NoteManager.noteIndex.listNotes("Work", true).getCount());

		// Renaming Work must move the index keys of both subfolders, Sub and HomeWork, and drop
		// the old ones.
		NoteManager.renameFolder("Work", "Office");
		assertEquals("Deep", NoteManager.noteIndex.getTitle("Office/Sub/Deep.audionote"));
		assertEquals("Chores", NoteManager.noteIndex.getTitle("Office/HomeWork/Chores.audionote"));
		assertNull(NoteManager.noteIndex.getTitle("Work/Sub/Deep.audionote"));

		// A move into a folder that has a note of that name gets the next free name.
		assertEquals("Deep (2).audionote", NoteManager.moveNote("Office/Sub/Deep.audionote", ""));
		assertTrue(new File(NoteManager.notesDir, "Deep (2).audionote").exists());
		assertEquals("Deep", NoteManager.noteIndex.getTitle("Deep (2).audionote"));

		NoteManager.setCurrentFolder("Office/Sub");
		saveNew("Other");
		// Deleting Office removes the folder from disk and the index entries of notes in its
		// subfolders.
		NoteManager.deleteFolder("Office");
		assertFalse(new File(NoteManager.notesDir, "Office").exists());
		assertNull(NoteManager.noteIndex.getTitle("Office/Sub/Other.audionote"));

		// A note flattened to "Home;Flat" goes into the Home folder that already exists.
		NoteManager.createFolder("", "Home");
		NoteManager.setCurrentFolder("");
		// The file is renamed behind the index's back, and the reload is what must move it into
		// Home.
		new File(NoteManager.notesDir, saveNew("Flat")).renameTo(new File(NoteManager.notesDir, "Home;Flat.audionote"));
		NoteManager.noteIndex.reload();
		assertTrue(new File(NoteManager.notesDir, "Home/Flat.audionote").exists());
	}

	@Test
	public void aNewRecordingFileWaitsForTheCopyWithoutHoldingTheClassLock() throws Exception {
		// lock is a private static field, read by reflection so the test can hold the same monitor
		// that createAudioFile waits on.
		java.lang.reflect.Field field = NoteManager.class.getDeclaredField("lock");
		field.setAccessible(true);
		Thread create = new Thread(() -> { try { NoteManager.createAudioFile("record.wav"); } catch (Exception e) {} });
		Thread copyEnd = new Thread(() -> { synchronized (NoteManager.class) {} });
		// The recording copy holds its lock until it has taken the class lock at its end.
		synchronized (field.get(null)) {
			create.start();
			Thread.sleep(300);
			copyEnd.start();
			copyEnd.join(3000);
			assertFalse(copyEnd.isAlive());
		}
		// Leaving the synchronized block releases lock so create can finish; its exceptions are
		// swallowed, as only the locking is checked.
		create.join(5000);
	}
}
