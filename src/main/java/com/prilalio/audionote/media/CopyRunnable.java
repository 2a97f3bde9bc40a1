/*
 * Runs an AudioPlayer's copyLoop on the thread started for it.
 */
package com.prilalio.audionote.media;

class CopyRunnable implements Runnable {
    final AudioPlayer player;
    
    CopyRunnable(AudioPlayer player) {
        this.player = player;
    }
    
    @Override
    public void run() {
        player.copyLoop();
    }
}
