/*
 * Notified by MediaEngine when an incoming or active call interrupts audio.
 */
package com.prilalio.audionote;

public interface CallInterruptListener {
	public abstract void onAudioStopped();
}
