package com.prilalio.audionote;

import android.app.Application;
import android.util.Log;

import com.prilalio.util.BitmapCache;

/**
 * The application: keeps a short log of what the app did, and the error to report with it. Reports
 * go out only once sendReports() has allowed them.
 */
public class AudioNoteApplication extends Application {
	public static AudioNoteApplication instance;
	/** The photo bitmap cache, dropped when memory runs low. */
	public static BitmapCache cache;
	/** The error waiting to be posted by ErrorReportTask, which clears it. */
	public static Throwable pendingError;
	private static boolean reportsAllowed = false;
	private static final StringBuilder log = new StringBuilder();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (cache != null)
			cache.clear();
	}

	/** Keeps the last 4000 characters of app events; they go with the next report. */
	public static void appendLog(String event) {
		synchronized (log) {
			log.append(System.currentTimeMillis()).append(' ').append(event).append('\n');
			if (log.length() > 4000)
				log.delete(0, log.length() - 4000);
		}
	}

	/** Sets the error to report, with where it happened and the log, and posts it if allowed. */
	public static void postError(String where, Throwable error) {
		Log.e("AudioNote", where, error);
		synchronized (NoteActivity.class) {
			synchronized (log) {
				pendingError = new Exception(where + "\n" + log, error);
			}
		}
		if (reportsAllowed)
			new Thread(new ErrorReportTask()).start();
	}

	public static void reportError(Throwable error) {
		postError("reportError", error);
	}

	public static void reportOutOfMemory(String where, Throwable error) {
		postError("OutOfMemory: " + where, error);
	}

	public static void reportOutOfMemory(Throwable error) {
		reportOutOfMemory("", error);
	}

	/** Allows reports from now on and posts the error that is waiting, if any. */
	public static void sendReports() {
		reportsAllowed = true;
		if (pendingError != null)
			new Thread(new ErrorReportTask()).start();
	}
}
