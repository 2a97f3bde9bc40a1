package com.prilalio.audionote.media;

/**
 * Runs the recorder's read loop on the thread made in start.
 */
class ReadLoopRunnable implements Runnable {
	final WavAdpcmRecorder recorder;

	ReadLoopRunnable(WavAdpcmRecorder wavAdpcmRecorder) {
		recorder = wavAdpcmRecorder;
	}

	@Override
	public void run() {
		recorder.readLoop();
	}
}
