/*
 * Timer task that shuts down a media service once its recorder is neither playing nor recording.
 * The check runs while holding the given service's lock.
 */
package com.prilalio.audionote;

import java.util.TimerTask;

class AutoStopTask extends TimerTask {
	final MediaService service;
	private final MediaService lock;
	
	AutoStopTask(MediaService service, MediaService lock) {
		super();
		this.service = service;
		this.lock = lock;
	}
	
	@Override
	public void run() {
		// The lock spans both the check and the shutdown, so the recorder state cannot be read in
		// between by others synchronizing on the same service.
		synchronized (lock) {
			boolean playing = service.recorder != null && (service.recorder.isPlaying() || service.recorder.isRecording());
			if (!playing) {
				service.onDestroy();
				lock.stopSelf();
			}
		}
	}
}
