package com.prilalio.audionote;

/**
 * Told when a recording has been written into the note, and whether that failed.
 */
public interface RecordingWrittenListener {

	void onRecordingWritten(boolean failed);

}
