package com.prilalio.audionote;

/**
 * Provides clients of MediaEngine a way to receive
 * events with the current recording length.
 */
public interface ProgressListener {
	public void onRecordTick(long recordLength);
}
