/*
 * Watches a MediaPlayerPlayer after play. It polls every 100 ms while the MediaPlayer reports
 * playing. Once playback stops while timer is still set, meaning no pause or error cleared it, it
 * pauses, seeks to the end and reports completion. Any exception ends the watch silently.
 */
package com.prilalio.audionote.media;

import java.util.TimerTask;

class MediaWatchTask extends TimerTask {
    final MediaPlayerPlayer player;
    
    MediaWatchTask(MediaPlayerPlayer player) {
        this.player = player;
    }
    
    @Override
    public void run() {
        try {
            while(player.mediaPlayer.isPlaying()) {
                try {Thread.sleep(100);} catch(Exception ex){}
                synchronized(player.lock) {
                    // Checked under lock so a concurrent pause clearing timer suppresses the
                    // report.
                    if (player.timer != null && !player.mediaPlayer.isPlaying()) {
                        
                        //Pause then Seek to end
                        try {
                            player.currentPlayer.pause();
                        } catch(Exception ex) {};
                        try {
                            player.currentPlayer.seek(player.getDuration());
                        } catch(Exception ex) {};
                        
                        //Call track completion handler
                        player.currentPlayer.onTrackCompleted(player.currentPlayer);
                    }
                }
            }
        } catch(Exception ex) {
            /* Do Nothing */
        }
    }
};
