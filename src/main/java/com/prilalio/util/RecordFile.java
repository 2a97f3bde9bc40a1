package com.prilalio.util;

import android.util.Log;
import android.util.Pair;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The .audionote archive: a run of 512-byte ustar headers, each followed by its data padded to a
 * multiple of 512 bytes. Entries are only ever appended, and the file is cut back to drop the last
 * ones, so it has no end-of-archive blocks. Each Pair holds an entry and the offset of its data.
 */
public class RecordFile {
	public static final int BLOCK = 512;

	/**
	 * Lists the entries in file order. Stops quietly at the end of the file, at a short block or
	 * at a header whose checksum is bad; zero blocks between entries are passed over. An entry
	 * whose size is 0 or runs past the end of the file is still listed.
	 */
	public static List<Pair<TarArchiveEntry, Long>> list(File file) throws IOException {
		List<Pair<TarArchiveEntry, Long>> entries = new ArrayList<Pair<TarArchiveEntry, Long>>();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			byte[] header = new byte[BLOCK];
			long pos = 0;
			while (pos + BLOCK <= raf.length()) {
				raf.seek(pos);
				raf.readFully(header);
				pos += BLOCK;
				if (isZero(header))
					continue;
				TarArchiveEntry entry;
				try {
					entry = new TarArchiveEntry(header);
				} catch (RuntimeException e) {
					break;
				}
				if (!entry.isCheckSumOK())
					break;
				entry.setDataOffset(pos);
				entries.add(new Pair<TarArchiveEntry, Long>(entry, pos));
				pos += padded(entry.getSize());
			}
		} finally {
			raf.close();
		}
		return entries;
	}

	/** The first entry with this name, or null. */
	public static Pair<TarArchiveEntry, Long> find(File file, String name) throws IOException {
		for (Pair<TarArchiveEntry, Long> p : list(file))
			if (p.first.getName().equals(name))
				return p;
		return null;
	}

	/** Writes destDir/name holding exactly the entry's size in bytes from its data. */
	public static boolean extract(File file, TarArchiveEntry entry, File destDir) throws IOException {
		long offset = entry.getDataOffset();
		if (offset < 0) {
			Pair<TarArchiveEntry, Long> p = find(file, entry.getName());
			if (p == null)
				return false;
			offset = p.second;
		}
		if (offset + entry.getSize() > file.length())
			return false;
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		OutputStream out = new FileOutputStream(new File(destDir, entry.getName()));
		try {
			raf.seek(offset);
			byte[] buffer = new byte[16 * 1024];
			for (long left = entry.getSize(); left > 0; ) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n <= 0)
					return false;
				out.write(buffer, 0, n);
				left -= n;
			}
			return true;
		} finally {
			out.close();
			raf.close();
		}
	}

	/**
	 * Appends an entry named name at the end of the file: its header, then the data of src and
	 * the padding. With src null only a header of size 0 is written; the caller streams the data
	 * after it and fixes the size with updateHeader.
	 */
	public static Pair<TarArchiveEntry, Long> append(File file, File src, String name) throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize((src != null) ? src.length() : 0);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			long offset = raf.length() + BLOCK;
			raf.seek(raf.length());
			raf.write(headerBlock(entry));
			if (src != null) {
				RandomAccessFile in = new RandomAccessFile(src, "r");
				try {
					byte[] buffer = new byte[16 * 1024];
					int n;
					while ((n = in.read(buffer)) > 0)
						raf.write(buffer, 0, n);
				} finally {
					in.close();
				}
				raf.write(new byte[(int) (padded(entry.getSize()) - entry.getSize())]);
			}
			entry.setDataOffset(offset);
			return new Pair<TarArchiveEntry, Long>(entry, offset);
		} finally {
			raf.close();
		}
	}

	/** Rewrites in place the header of the entry named name with the given entry. */
	public static void updateHeader(File file, String name, TarArchiveEntry entry) throws IOException {
		Pair<TarArchiveEntry, Long> p = find(file, name);
		if (p == null)
			throw new IOException("updateHeader: no entry " + name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.seek(p.second - BLOCK);
			raf.write(headerBlock(entry));
		} finally {
			raf.close();
		}
	}

	/** Logs the entries with their data offsets and sizes. */
	public static void dump(File file) throws IOException {
		for (Pair<TarArchiveEntry, Long> p : list(file))
			Log.i("RecordFile", p.first.getName() + " @" + p.second + " size " + p.first.getSize());
	}

	private static byte[] headerBlock(TarArchiveEntry entry) {
		byte[] header = new byte[BLOCK];
		entry.writeEntryHeader(header);
		return header;
	}

	/** The size rounded up to whole 512-byte blocks, as an entry's data takes them. */
	public static long padded(long size) {
		return (size + BLOCK - 1) / BLOCK * BLOCK;
	}

	private static boolean isZero(byte[] block) {
		for (byte b : block)
			if (b != 0)
				return false;
		return true;
	}
}
