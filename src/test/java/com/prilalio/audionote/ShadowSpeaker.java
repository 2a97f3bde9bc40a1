package com.prilalio.audionote;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test device: a speaker that plays the 16-bit samples written to an AudioTrack in real time,
 * taking at most half a second ahead, as a device does. The host's own AudioTrack drops them.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
	@RealObject AudioTrack track;
	private long framesWritten, startedAt;
	private boolean playing;

	private synchronized long played() {
		if (!playing) return 0;
		return Math.min(framesWritten, (System.currentTimeMillis() - startedAt) * track.getSampleRate() / 1000);
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
		while (framesWritten - played() > track.getSampleRate() / 2)
			Thread.sleep(5);
		synchronized (this) {
			framesWritten += size / track.getChannelCount();
		}
		return size;
	}

	@Override
	@Implementation
	protected void play() {
		super.play();
		startedAt = System.currentTimeMillis();
		playing = true;
	}

	@Implementation
	protected synchronized void native_stop() {
		playing = false;
		framesWritten = 0;
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition() {
		return (int) played();
	}
}
