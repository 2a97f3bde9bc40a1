/*
 * Runs the shared note screen as its lite variant by setting isLite to true before the parent's
 * onCreate runs.
 */
package com.prilalio.audionote.lite;

import android.os.Bundle;

import com.prilalio.audionote.NoteActivity;

public class NoteActivityLite extends NoteActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isLite = true;
		super.onCreate(savedInstanceState);
	}
}
