package com.prilalio.audionote;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: each test is a fresh start of the app's process, with the storage card mounted.
 * The app keeps its state in statics, which live on between tests in one JVM.
 */
public class AppState {
	public static void freshProcess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		set(NoteManager.class, "context", null);
		set(NoteManager.class, "note", null);
		set(NoteManager.class, "noteFile", null);
		set(NoteManager.class, "noteIndex", null);
		set(NoteManager.class, "listener", null);
		NoteManager.audioFiles.clear();
		NoteManager.imageUris.clear();
		NoteManager.tmpDir = root + "/Android/data/com.prilalio.audionote/tmp/";
		NoteManager.notesDir = root + "/AudioNote/";
		set(NoteManager.class, "currentDir", new java.io.File(NoteManager.notesDir));
		set(MediaEngine.class, "instance", null);
		NoteActivity.isLite = false;
		NoteActivity.autoStart = true;
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
