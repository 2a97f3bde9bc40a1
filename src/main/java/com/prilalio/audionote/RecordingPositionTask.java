package com.prilalio.audionote;

import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task that reports the record length on each tick: the note's stored duration plus the time
 * since the current segment started.
 */
class RecordingPositionTask extends TimerTask {
	final MediaEngine engine;
	
	RecordingPositionTask(MediaEngine engine) {
		super();
		this.engine = engine;
	}
	
	@Override
	public void run() {
		// The tick is skipped once recording stops and recordStartTime is cleared.
		if (engine.progressListener != null &&
			engine.recordStartTime != null) engine.progressListener.onRecordTick(NoteManager.note.recordDuration + (new Date().getTime() - engine.recordStartTime.getTime()));
	}
}
