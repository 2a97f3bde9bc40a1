/*
 * Runs every 50 ms from AudioPlayer.play. It reports completion once the shared track's head nears
 * the end, and cancels itself when another player owns the track.
 */
package com.prilalio.audionote.media;

import java.util.TimerTask;

class PlaybackTimerTask extends TimerTask {
    final AudioPlayer player;
    
    PlaybackTimerTask (AudioPlayer player) {
        this.player = player;
    }
    
    @Override
    public void run() {
        BasePlayer threadPlayer = player;
        synchronized (AudioPlayer.playerLock) {
            if (player.isCurrent(threadPlayer)) {
                // Example: a 10000 ms duration from base 4000 gives 5.5 s, so at 44100 Hz
                // completion fires after 242550 frames.
                float doneTime = (threadPlayer.getDuration() - player.basePositionMs) / 1000f - 0.5f;
                if (AudioPlayer.track.getPlaybackHeadPosition() > doneTime * player.sampleRate) {
                    threadPlayer.onTrackCompleted(player);
                }
            } else {
                cancel();
                player.timer = null;
            }
        }
    }
}
