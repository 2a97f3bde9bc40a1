/*
 * Wraps NoteManager.writeRecordingFile in a Runnable so that it can run as a task.
 */
package com.prilalio.audionote;

class WriteRecordingTask implements Runnable {

	@Override
	public void run() {

		NoteManager.writeRecordingFile();

	}

}
