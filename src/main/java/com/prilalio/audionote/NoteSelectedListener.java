package com.prilalio.audionote;

/**
 * Told the name of the note that was tapped in a list.
 */
public interface NoteSelectedListener {

	void onNoteSelected(String noteName);

}
