/*
 * Runnable that pauses recording on the note activity and swallows any runtime exception.
 */
package com.prilalio.audionote;

class PauseQuietlyTask implements Runnable {
	final NoteActivity activity;
	
	PauseQuietlyTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			activity.recordPause(null);
		}
		catch (RuntimeException e) {}
	}
}
