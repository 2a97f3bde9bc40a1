/*
 * Receives completion and error reports from a BasePlayer.
 */
package com.prilalio.audionote.media;

public interface PlayerListener {
    public void onTrackCompleted(BasePlayer player);
    public boolean onError(BasePlayer player, int what, int extra);
}
