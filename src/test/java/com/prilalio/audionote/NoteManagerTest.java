package com.prilalio.audionote;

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
		NoteManager.openEmptyNote();
		NoteManager.note.title = title;
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		return NoteManager.noteFile.getName();
	}

	@Test
	public void noteFileNamesAreUniqueAndSafe() throws Exception {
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
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		File f = NoteManager.noteFile;
		Thread.sleep(5);
		NoteManager.note.fulltext = "changed";
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		assertEquals(2, RecordFile.list(f).size());
		assertEquals("cat.png", RecordFile.list(f).get(0).first.getName());
		assertEquals("note.xml", RecordFile.list(f).get(1).first.getName());

		NoteManager.openNoteQuietly("Pet.audionote");
		assertTrue(NoteManager.note.fulltext.startsWith("changed"));
		assertEquals("cat.png", NoteManager.note.images.get(0).filename);
		assertTrue(new File(NoteManager.tmpDir, "cat.png").exists());
	}

	@Test
	public void entryNamesOutsideTheTempFolderAreRejected() throws Exception {
		saveNew("Good");
		File evil = new File(NoteManager.notesDir, "Evil.audionote");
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
			NoteManager.importNoteFile(new ByteArrayInputStream(new byte[1]), "x.txt");
			fail();
		} catch (java.io.IOException e) {
		}
		saveNew("Mail");
		assertEquals("Mail (2).audionote", NoteManager.importNoteFile(new ByteArrayInputStream(new byte[] { 1 }), "Mail.audionote"));
	}
}
