/*
 * Marks the screen as the full version with auto-start off, before the base class's onCreate reads
 * both flags.
 */
package com.prilalio.audionote.amazon;

import android.os.Bundle;

import com.prilalio.audionote.NoteActivity;

@SuppressWarnings({ "deprecation" })
public class NoteActivityAmazon extends NoteActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		isLite = false;
		autoStart = false;
		super.onCreate(savedInstanceState);
	}
}
