/*
 * Mirrors the note files under NoteManager.notesDir into a SQLite table keyed by path relative to
 * that directory. reload purges rows whose files are gone and caches new or newer files. Folders
 * are stored as invalid rows whose name ends in "/". queryNotes and queryFolders build in-memory
 * MatrixCursors, and each call closes the cursor returned by the previous call of the same kind,
 * as does reload, so callers must not hold an old cursor across these calls.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prilalio.audionote.bookmarks.Note;
import com.prilalio.audionote.lite.R;
import com.prilalio.util.SectionTimer;
import com.prilalio.util.XmlEscaper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A cache for note metadata, stored locally in a SQLite database.
 */
public class NoteMetadataCache {
	/**
	 * Columns: filename (unique), title, location, text, created, modified,
	 * lastPlaybackTimecode, isValid
	 */
	SQLiteDatabase database;

	/**
	 * Title shown for notes whose stored title is empty.
	 */
	String untitledTitle;

	/**
	 * Cursor most recently returned by queryNotes; it is closed by the next query and by reload.
	 */
	MatrixCursor listCursor;

	/**
	 * Folder passed to the most recent queryNotes call.
	 */
	String currentFolder;

	MatrixCursor folderCursor;

	public NoteMetadataCache(Context context) {
		// Getting the writable database creates or upgrades the table through NoteDatabaseHelper.
		database = new NoteDatabaseHelper(this, context).getWritableDatabase();
		untitledTitle = context.getString(R.string.untitled);
	}

	/**
	 * A null baseFolder lists every note under its full relative path, "" lists only top-level
	 * notes, and any other value lists direct children of that folder. Each space-separated search
	 * token adds one clause that must match one of four columns, so "bird song" yields two clauses
	 * and eight parameters; an empty token from doubled spaces matches every row.
	 */
	private synchronized Cursor queryNotes(String baseFolder,
			boolean sortModNewOld, String search) {
		if (listCursor != null && !listCursor.isClosed())
			listCursor.close();
		listCursor = new MatrixCursor(new String[] { "_id", "filename", "title",
				"modified" });
		currentFolder = baseFolder;
		String filePrefix = baseFolder + "/";
		List<String> whereClauses = new ArrayList<String>(16);
		List<String> whereParams = new ArrayList<String>(32);
		if (baseFolder != null) {
			if (baseFolder.equals("")) {
				// Rows with no slash are top-level notes; this also excludes folder rows, which
				// end in "/".
				whereClauses.add("filename NOT LIKE '%/%'");
			} else {
				whereClauses.add("filename LIKE ?");
				whereParams.add(filePrefix + "%");
			}
		}
		if (search != null) {
			String[] searchTokens = search.split(" ");
			for (int i = 0; i < searchTokens.length; i++) {
				whereClauses
						.add("(title LIKE ? OR location LIKE ? OR text LIKE ? OR filename LIKE ?)");
				String searchString = "%" + searchTokens[i] + "%";
				whereParams.add(searchString);
				whereParams.add(searchString);
				whereParams.add(searchString);
				whereParams.add(searchString);
			}
		}
		String sql = "SELECT filename, title, modified FROM metadata"
				+ (whereClauses.isEmpty() ? ""
						: (" WHERE " + XmlEscaper
								.join(whereClauses, " AND ")))
				+ " ORDER BY "
				+ (sortModNewOld ? "modified DESC;" : "UPPER(filename) ASC;");
		Cursor cursor = database.rawQuery(sql,
				whereParams.toArray(new String[0]));
		// The _id is the row's position in the full query result and is counted for skipped rows
		// too, so ids are unique but may have gaps.
		int index = 0;
		try {
			while (cursor.moveToNext()) {
				String filename = cursor.getString(0);
				String title = cursor.getString(1);
				// Folder rows are skipped; listing "a" matches "a/b/" by LIKE but drops it here.
				if (!filename.endsWith("/")) {
					// Invalid rows have a null title, so the filename is used, e.g.
					// "walk.audionote" becomes "walk".
					if (title == null)
						title = filename.replace(".audionote", "");
					if (title.equals(""))
						title = untitledTitle;
					// Modified is stored in milliseconds since the epoch, taken from the file's
					// lastModified.
					Date modified = new Date(cursor.getLong(2));
					if (baseFolder == null)
						listCursor.addRow(new Object[] { index, filename,
								title, modified.toLocaleString() });
					else {
						// This keeps only direct children, so "a/b/c.audionote" is dropped when
						// listing folder "a". Only the leading prefix is cut; a row that LIKE
						// matched without it keeps its slash and is dropped.
						filename = filename.startsWith(filePrefix) ? filename.substring(filePrefix.length()) : filename;
						if (filename.indexOf('/') < 0)
							listCursor.addRow(new Object[] { index, filename,
									title, modified.toLocaleString() });
					}
				}
				index++;
			}
		} finally {
			cursor.close();
		}
		return listCursor;
	}

	/**
	 * Builds the folder list: a root row, then one row per distinct parent path of any stored
	 * filename, matched without regard to case. The level is the filename's slash count, so
	 * "a/b/c.audionote" and the folder row "a/b/" both give folder "a/b", display "b", level 2 and
	 * four spaces of padding.
	 */
	public synchronized Cursor queryFolders() {
		if (folderCursor != null && !folderCursor.isClosed())
			folderCursor.close();
		folderCursor = new MatrixCursor(new String[] { "_id", "folder",
				"displayFolder", "level", "padding" });
		folderCursor.addRow(new Object[] { 0, "", "AudioNote", 0, "" });
		TreeMap<String, Object[]> tree = new TreeMap<String, Object[]>();
		Cursor cursor = database
				.rawQuery(
						"SELECT filename, LENGTH(filename)-LENGTH(REPLACE(filename, '/', '')) FROM metadata ORDER BY UPPER(filename) ASC;",
						null);
		try {
			List<String> folders = new ArrayList<String>();
			int index = 1;
			while (cursor.moveToNext()) {
				String filename = cursor.getString(0);
				int level = cursor.getInt(1);
				if (level > 0) {
					int slashIndex = filename.lastIndexOf('/');
					// A slash at index 0 is not treated as a parent folder.
					if (slashIndex > 0) {
						String folderName = filename.substring(0, slashIndex);
						String folderKey = folderName.toLowerCase();
						// Case variants share a key, so the first spelling in UPPER(filename)
						// order wins.
						if (!tree.containsKey(folderKey)) {
							String displayFolder;
							int displaySlashIndex = folderName.lastIndexOf('/');
							if (displaySlashIndex >= 0)
								displayFolder = folderName
										.substring(displaySlashIndex + 1);
							else
								displayFolder = folderName;
							tree.put(folderKey, new Object[] { index,
									folderName, displayFolder, level,
									new String(new char[level * 2]).replace(
											'\0', ' ') });
							folders.add(folderName);
						}
					}
				}
				index++;
			}
		} finally {
			cursor.close();
		}
		// TreeMap iterates keys in lowercase order, so folders follow the root row sorted by path.
		for (Object[] row : tree.values())
			folderCursor.addRow(row);
		return folderCursor;
	}

	public synchronized Cursor listNotes(String folder, boolean sortModNewOld) {
		return queryNotes(folder, sortModNewOld, null);
	}

	/**
	 * REPLACE upserts on the filename primary key and sets isValid to 1. Modified comes from the
	 * file on disk, which is the value reload compares against.
	 */
	public void writeMetadata(Note note, String filename) {
		database.execSQL("REPLACE INTO metadata VALUES (?,?,?,?,?,?,?,1);",
				new Object[] { filename, note.title, note.location,
						note.fulltext, note.creationDate.getTime(),
						new File(NoteManager.notesDir, filename).lastModified(),
						note.playbackPosition });
	}

	/**
	 * Caches the metadata for the specified note file into the database.
	 * 
	 * @param file
	 *            The note file.
	 */
	public void cacheFile(File file) {
		// Strip path from file (relative to note directory)
		String filename = file.getAbsolutePath().replace(NoteManager.notesDir,
				"");
		try {
			Note note = NoteManager.loadNote(file);
			// A null result from loadNote is handled the same way as a load failure.
			if (note == null) {
				Log.w("NoteMetadataCache", "BAD NOTE: " + file.getName());
				markInvalid(filename);
			} else
				writeMetadata(note, filename);
		} catch (Exception e) {
			e.printStackTrace();
			// A note that fails to load stays listed, marked invalid like one without metadata.
			markInvalid(filename);
		}
	}

	/**
	 * Matches exactly, so folder rows need their trailing "/".
	 */
	public void deleteNote(String filename) {
		database.execSQL("DELETE FROM metadata WHERE filename = ?;",
				new String[] { filename });
	}

	/**
	 * Renames only the single matching row and keeps its other columns.
	 */
	public void renameNote(String oldName, String newName) {
		database.execSQL(
				"UPDATE metadata SET filename = ? WHERE filename = ?;",
				new Object[] { newName, oldName });
	}

	/**
	 * Lists every note under its full relative path, newest first.
	 */
	public Cursor listAllNotes() {
		return listNotes(null, true);
	}

	/**
	 * Replaces the metadata of a note with an empty entry whose isValid flag
	 * is 0.
	 * 
	 * @param filename
	 *            The filename for which to update the metadata.
	 */
	public void markInvalid(String filename) {
		// The null title makes queryNotes show a title derived from the filename; for a file that
		// does not exist, File.lastModified gives 0.
		database.execSQL(
				"REPLACE INTO metadata VALUES (?,null,null,null,null,?,null,0);",
				new Object[] {
						filename,
						new File(NoteManager.notesDir, filename).lastModified() });
	}

	/**
	 * For example, renameFolder("a", "b") turns "a/x.audionote" into "b/x.audionote" and "a/" into
	 * "b/", while "ab/x.audionote" is left unchanged.
	 */
	public void renameFolder(String oldName, String newName) {
		// Only the leading oldName + "/" is replaced, never the same text further in the path.
		database.execSQL(
				"UPDATE metadata SET filename = ? || SUBSTR(filename, LENGTH(?) + 1) WHERE SUBSTR(filename, 1, LENGTH(?)) = ?;",
				new Object[] { newName + "/", oldName + "/", oldName + "/", oldName + "/" });
	}

	/**
	 * Ensures that the SQLite metadata cache is consistent with the actual
	 * directory structure on disk. This means that entries for note files that
	 * do not exist are deleted from the database, and conversely, metadata is
	 * created for note files that are missing from the database or have been
	 * modified since they were cached.
	 */
	public void reload() throws IOException {
		SectionTimer timer = new SectionTimer("NoteMetadataCache.reload");

		timer.start("close-cursors");

		// Cursors handed out earlier become unusable from here on, and the next query rebuilds
		// them.
		if (listCursor != null) {
			listCursor.close();
			listCursor = null;
		}

		if (folderCursor != null) {
			folderCursor.close();
			folderCursor = null;
		}

		timer.start("purge");
		Cursor cursor = this.database.rawQuery("SELECT filename FROM metadata;",
				null);
		while (cursor.moveToNext()) {
			String filename = cursor.getString(0);
			// This also drops rows for directories named like notes, which earlier were stored as
			// folders.
			if (!new File(NoteManager.notesDir, filename).exists()
					|| filename.toLowerCase(Locale.US).endsWith(".audionote/"))
				this.deleteNote(filename);
		}
		cursor.close();

		timer.start("add");
		// Strip most paths from files (relative to note directory)
		List<File> files = new ArrayList<File>(Arrays.asList(new File(
				NoteManager.notesDir).listFiles()));
		// The list grows while it is walked as folder contents and unflattened notes are appended,
		// so the size is re-read on each pass and the tree is covered breadth-first.
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			String filename = file.getAbsolutePath().replace(
					NoteManager.notesDir, "");
			// Names containing ";" go to NoteManager.unflattenNote, and the files it returns are
			// processed later in this same loop.
			if (filename.contains(";")) {
				try {
					files.addAll(NoteManager.unflattenNote(filename));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (file.isDirectory()
					&& !filename.toLowerCase(Locale.US).endsWith(".audionote")) {
				addFolder(filename);
				files.addAll(Arrays.asList(file.listFiles()));
			} else if (file.getName().toLowerCase(Locale.US)
					.endsWith(".audionote")) {
				timer.start("add query");
				cursor = database.rawQuery(
						"SELECT filename, modified FROM metadata WHERE filename=?;",
						new String[] { filename });
				if (cursor.moveToFirst()) {
					timer.start("modify note");
					// The note is re-cached only when the file is strictly newer than the stored
					// time, so an equal time is skipped.
					if (file.lastModified() > cursor.getLong(1)) {
						this.deleteNote(filename);
						cacheFile(file);
					}
				} else {
					timer.start("insert note");
					cacheFile(file);
				}
				cursor.close();
			}
		}
	}

	public void deleteFolder(String filename) {
		// "a/%" also matches the folder's own row "a/", so that row is removed together with its
		// contents.
		this.database.execSQL("DELETE FROM metadata WHERE filename LIKE ?;",
				new Object[] { filename + "/%" });
	}

	public void addFolder(String filename) {
		// A folder is recorded as an invalid row named with a trailing "/".
		this.markInvalid(filename + "/");
	}

	public long getPlaybackTimecode(String filename) {
		// Stays 0 when no row exists for the filename.
		long timecode = 0;
		Cursor cursor = this.database
				.rawQuery(
						"SELECT lastPlaybackTimecode FROM metadata WHERE filename=?;",
						new String[] { filename });
		if (cursor.moveToFirst())
			timecode = cursor.getLong(0);
		cursor.close();
		return timecode;
	}

	/**
	 * Returns null when there is no row, and also for invalid rows, which store no title.
	 */
	public String getTitle(String filename) {
		Cursor cursor = database.rawQuery(
				"SELECT title FROM metadata WHERE filename=?;",
				new String[] { filename });
		try {
			if (cursor.moveToFirst())
				return cursor.getString(0);
			else
				return null;
		} finally {
			cursor.close();
		}
	}

}
