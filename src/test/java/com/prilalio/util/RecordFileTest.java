/*
 * Checks RecordFile's tar-style archive in three cases: entries appended one after another, a
 * recording streamed in under a header whose size is fixed afterwards, and files that are cut off
 * or end in junk. Each test builds its archive in a temporary folder. The assertions fix the
 * layout: a 512-byte header before each entry's data, and data padded to whole 512-byte blocks.
 */
package com.prilalio.util;

import android.util.Pair;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecordFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source bytes follow (i*7+1), so content changes from byte to byte and an extract read from
	 * the wrong offset would fail the comparison.
	 */
	private File file(String name, int size) throws Exception {
		File f = tmp.newFile(name);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 1);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void appendedEntriesAreListedFoundAndExtracted() throws Exception {
		File archive = tmp.newFile("n.audionote");
		Pair<TarArchiveEntry, Long> a = RecordFile.append(archive, file("a.png", 700), "a.png");
		Pair<TarArchiveEntry, Long> x = RecordFile.append(archive, file("note.xml", 1024), "note.xml");
		// a.png's data starts after its 512-byte header, and its 700 bytes pad to 1024. That puts
		// note.xml's header at 1536 and its data at 2048.
		assertEquals(512L, (long) a.second);
		assertEquals(512 + 1024 + 512L, (long) x.second);
		// note.xml's 1024 bytes need no padding and nothing follows the last entry, so the file is
		// exactly 3072 bytes.
		assertEquals(512 + 1024 + 512 + 1024L, archive.length());

		List<Pair<TarArchiveEntry, Long>> list = RecordFile.list(archive);
		assertEquals(2, list.size());
		assertEquals("a.png", list.get(0).first.getName());
		assertEquals(700L, list.get(0).first.getSize());
		assertEquals(x.second, RecordFile.find(archive, "note.xml").second);
		assertNull(RecordFile.find(archive, "missing"));

		File out = tmp.newFolder("out");
		assertTrue(RecordFile.extract(archive, list.get(0).first, out));
		// file() left the source at the folder root, so the extracted copy is compared byte for
		// byte with it.
		assertArrayEquals(Files.readAllBytes(tmp.getRoot().toPath().resolve("a.png")), Files.readAllBytes(new File(out, "a.png").toPath()));
	}

	/** The way a recording is streamed in: an empty header, data, a zero block, then a header fix. */
	@Test
	public void streamedRecordingWithZeroBlockAndHeaderUpdate() throws Exception {
		File archive = tmp.newFile("n.audionote");
		// A null source adds only a header with size 0 and returns where the recording's data will
		// start.
		Pair<TarArchiveEntry, Long> rec = RecordFile.append(archive, null, "rec0.wav");
		assertEquals(0L, rec.first.getSize());
		// While the data streams in, the entry is still listed with size 0.
		RandomAccessFile raf = new RandomAccessFile(archive, "rw");
		raf.seek(rec.second);
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 'R');
		raf.write(data);
		assertEquals(0L, RecordFile.list(archive).get(0).first.getSize());
		raf.write(new byte[512]);
		raf.close();

		// The recording's data ends at 1536 and the zero block fills 1536 to 2048, so the next
		// append puts note.xml's header at 2048.
		rec.first.setSize(1024);
		RecordFile.updateHeader(archive, "rec0.wav", rec.first);
		RecordFile.append(archive, file("note.xml", 10), "note.xml");

		List<Pair<TarArchiveEntry, Long>> list = RecordFile.list(archive);
		assertEquals(2, list.size());
		assertEquals(1024L, list.get(0).first.getSize());
		assertEquals("note.xml", list.get(1).first.getName());
		// list steps over the zero block instead of stopping at it, which gives note.xml's data
		// offset 2048 + 512 = 2560.
		assertEquals(512 + 1024 + 512 + 512L, (long) list.get(1).second);
	}

	/** A cut-off entry is still listed; a caller can set the size to what is there and extract it. */
	@Test
	public void truncatedEntryIsListedAndBrokenHeaderEndsTheList() throws Exception {
		File archive = tmp.newFile("n.audionote");
		RecordFile.append(archive, file("a.wav", 2000), "a.wav");
		// Cutting the file to 1512 bytes keeps the header and 1000 of the 2000 data bytes.
		new RandomAccessFile(archive, "rw").getChannel().truncate(512 + 1000).close();
		List<Pair<TarArchiveEntry, Long>> list = RecordFile.list(archive);
		assertEquals(1, list.size());
		assertFalse(RecordFile.extract(archive, list.get(0).first, tmp.newFolder("o1")));
		// The size becomes 1512 - 512 = 1000, exactly what is left.
		list.get(0).first.setSize(archive.length() - list.get(0).second);
		File out = tmp.newFolder("o2");
		assertTrue(RecordFile.extract(archive, list.get(0).first, out));
		assertEquals(1000, new File(out, "a.wav").length());

		File garbage = tmp.newFile("g.audionote");
		RecordFile.append(garbage, file("b.png", 10), "b.png");
		// b.png's 10 bytes pad to 512, so the junk block sits where a next header would be and is
		// not counted as an entry.
		try (FileOutputStream out2 = new FileOutputStream(garbage, true)) {
			byte[] junk = new byte[512];
			Arrays.fill(junk, (byte) 'x');
			out2.write(junk);
		}
		assertEquals(1, RecordFile.list(garbage).size());
	}
}
