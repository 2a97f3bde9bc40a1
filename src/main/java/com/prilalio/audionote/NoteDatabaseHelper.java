/*
 * Opens the SQLite database "audionote" at schema version 8 and creates its single metadata table.
 * Any version change drops and re-creates the table, so all cached rows are lost and must be
 * rebuilt by NoteMetadataCache.reload.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

	final NoteMetadataCache cache;

	NoteDatabaseHelper(NoteMetadataCache cache, Context context) {
		super(context, "audionote", null, 8);
		this.cache = cache;
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE metadata (filename STRING PRIMARY KEY, title STRING, location STRING, text TEXT, created DATE, modified DATE,"
				+ "lastPlaybackTimecode LONG, isValid INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A failing drop, such as a missing table, is ignored so the re-create still runs.
			db.execSQL("DROP TABLE metadata;");
		} catch (Exception e) {
		}
		db.execSQL("CREATE TABLE metadata (filename STRING PRIMARY KEY, title STRING, location STRING, text TEXT, created DATE, modified DATE,"
				+ "lastPlaybackTimecode LONG, isValid INTEGER);");
	}

}
