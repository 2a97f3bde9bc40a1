/*
 * Base for the players: subclasses supply opening, transport and timing, and this class relays
 * track completion and errors to one optional PlayerListener. Because a player is itself a
 * PlayerListener, one player can listen to others and pass their events up.
 */
package com.prilalio.audionote.media;

import com.prilalio.util.AudioEntry;
import java.io.IOException;

public abstract class BasePlayer implements PlayerListener
{
   protected PlayerListener listener = null;

   public abstract void open(AudioEntry entry) throws IOException;
   public abstract void release();

   public abstract long getDuration();

   public abstract long getPosition();

   public abstract boolean isPlaying();
   
   public abstract boolean isReady();

   public abstract void pause() throws IOException;

   public abstract void play() throws IOException;
   public abstract void seek(long position) throws IOException;
   
   public void setListener(PlayerListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void onTrackCompleted(BasePlayer player)
   {
      if (listener != null)
      {
         listener.onTrackCompleted(player);
      }
   }

   /**
    * With no listener set, the error counts as unhandled and false is returned.
    */
   @Override
   public boolean onError(BasePlayer player, int what, int extra)
   {
      if (listener != null)
      {
         return listener.onError(player, what, extra);
      }
      
      return false;
   }
}
