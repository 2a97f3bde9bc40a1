/*
 * Holds a listener and a store flag; each checkForUpdates call runs UpdateCheckRunnable on a new
 * thread.
 */
package com.prilalio.audionote;

public class UpdateChecker {

	boolean amazon;

	UpdateListener listener;

	public UpdateChecker(UpdateListener callback, boolean amazon) {
		listener = callback;
		this.amazon = amazon;
	}

	public void checkForUpdates() {
		new Thread(new UpdateCheckRunnable(this)).start();
	}

}
