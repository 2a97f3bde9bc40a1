package com.prilalio.audionote;

import java.util.TimerTask;

/**
 * Timer task run during playback: it reads the player position, reports it to the playback
 * callback and saves it on the note.
 */
class PlaybackPositionTask extends TimerTask {
	final MediaEngine engine;
	
	PlaybackPositionTask(MediaEngine engine) {
		super();
		this.engine = engine;
	}
	
	@Override
	public void run() {
        try {
        	// If the player has been released, the exception is printed and this tick is skipped.
        	long position = engine.player.getPosition();
        	
        	if (engine.playbackCallback != null) engine.playbackCallback.onPlaybackPosition(position);

            NoteManager.note.playbackPosition = position;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
