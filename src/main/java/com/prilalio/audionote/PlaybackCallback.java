package com.prilalio.audionote;

/**
 * Provide a way for callers to get notified of events from MediaEngine.
 */
public interface PlaybackCallback {
	public void onPlaybackPosition(long position);
	public void onPlaybackComplete();
}
