/*
 * Runnable that moves input focus to the note's title field. Any failure is printed and ignored.
 */
package com.prilalio.audionote;

import android.widget.EditText;

import com.prilalio.audionote.lite.R;

class FocusTitleTask implements Runnable {
	final NoteActivity activity;
	
	FocusTitleTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// If the view is missing, findViewById yields null and the resulting exception is caught
		// below.
		try {
			((EditText)activity.findViewById(R.id.title)).requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
