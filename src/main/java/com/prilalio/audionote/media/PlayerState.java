package com.prilalio.audionote.media;

/**
 * Playback states of a player.
 */
enum PlayerState
{
   /**
    * No playlist open; most operations throw or return -1.
    */
   IDLE,
   PREPARED,
   STARTED,
   PAUSED,
   STOPPED
}
