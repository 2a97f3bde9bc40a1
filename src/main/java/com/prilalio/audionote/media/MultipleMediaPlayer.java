/*
 * Plays a list of audio entries as one continuous track. It keeps one child player per entry and
 * treats their durations as consecutive spans of a single timeline. Positions and seeks are
 * translated between that timeline and the child at currentIndex. Children report to this object:
 * completion of one child starts the next, and completion of the last is passed to this player's
 * own listener. A PlayerState field limits which calls are allowed; open works only from IDLE, and
 * release returns the player to IDLE.
 */
package com.prilalio.audionote.media;

import com.prilalio.audionote.AudioNoteApplication;
import com.prilalio.util.AudioEntry;
import com.prilalio.util.LogLevel;
import com.prilalio.util.Logger;
import com.prilalio.util.SectionTimer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player for a collection of AudioEntries. Handles mixing types too.
 */
public class MultipleMediaPlayer extends BasePlayer
{   
   Logger log = new Logger("MultipleMediaPlayer", LogLevel.INFO);
   BasePlayer[] players = new BasePlayer[0];
   /**
    * Index of the child that position and transport calls act on; it is -1 before a playlist is
    * opened, after release, or when the list is empty.
    */
   int currentIndex = -1;
   
   /**
    * Set while a seek runs, so a nested seek on the same thread, which synchronized lets through,
    * returns at once.
    */
   boolean seeking = false;
   /**
    * Whether the seek should leave the target child playing: set when asked to play or when the
    * current child was playing.
    */
   boolean resumeOnSeek = false;
   
   private PlayerState state = PlayerState.IDLE;
   
   @Override
   public void open(AudioEntry file) throws IOException
   {
      List<AudioEntry> fileList = new ArrayList<AudioEntry>();
      fileList.add(file);
      openPlaylist(fileList);
   }
   
   public synchronized void openPlaylist(List<AudioEntry> files) throws IOException
   {
      // Opening is allowed only from IDLE, so a loaded player must be released before another
      // playlist is opened.
      if (state != PlayerState.IDLE)
      {
         throw new IOException("open state: " + state.toString());
      }
      
      players = new BasePlayer[files.size()];
      for (int i = 0; i < players.length; ++i)
      {
         // Player type is chosen by the extension of the segment's name (its path is the note
         // file); anything not .caf or .wav goes to the generic wrapper.
         String lower = files.get(i).name.toLowerCase(Locale.US);
         
         if (lower.endsWith(".caf"))
         {
            players[i] = new CafPlayer();
         }
         else if (lower.endsWith(".wav"))
         {
            players[i] = new WavPlayer();
         }
         else
         {
            players[i] = new MediaPlayerPlayer();
         }
         
         // If an open throws, the exception leaves the loop with state still IDLE and players
         // holding the children made so far.
         players[i].open(files.get(i));
         players[i].setListener(this);
      }
      
      // An empty list still ends up PREPARED, with currentIndex left at -1.
      if (players.length > 0)
      {
         currentIndex = 0;
      }
      
      state = PlayerState.PREPARED;
   }

   @Override
   public synchronized long getDuration()
   {
      if (state == PlayerState.IDLE)
      {
         return -1;
      }
      
      int total = 0;
      for (BasePlayer p : players)
      {
         long dur = p.getDuration();
         // One child with an unknown duration makes the whole duration unknown.
         if (dur == -1)
         {
            return -1;
         }
         
         total += dur;
      }
      return total;
   }

   @Override
   public synchronized long getPosition()
   {
      if (state == PlayerState.IDLE || players.length == 0)
      {
         return -1;
      }
      
      long base = 0;
      // Position is the sum of the earlier children's durations plus the current child's own
      // position: with children of 3000 and 5000 ms, 1000 ms into the second gives 4000.
      for (int i = 0; i < currentIndex; ++i)
      {
         base += players[i].getDuration();
      }
      
      return base + players[currentIndex].getPosition();
   }
   
   @Override
   public synchronized boolean isPlaying()
   {
      return players != null && currentIndex >= 0 && players[currentIndex] != null
            && players[currentIndex].isPlaying();
   }
   
   @Override
   public synchronized boolean isReady()
   {
      if (state == PlayerState.IDLE)
      {
         return false;
      }
      
      for (BasePlayer p : players)
      {
         if (!p.isReady()) return false;
      }
      
      return true;
   }

   @Override
   public synchronized void play() throws IOException {
      
      SectionTimer timer = new SectionTimer("MMP->play");
      timer.start("init");
      
      if (state == PlayerState.IDLE || state == PlayerState.STOPPED)
      {
         throw new IOException("play: " + state.toString());
      }
    
      timer.start("end-check");
      // Within 500 ms of the end, play restarts from the beginning: with a 10000 ms total and
      // position 9600, 9600 + 500 >= 10000, so it seeks to 0 and plays.
      if (getPosition() + 500 >= getDuration())
      {
         seekInternal(0, true);
         state = PlayerState.STARTED;
      }
      else
      {
         timer.start("play");
         players[currentIndex].play();
         state = PlayerState.STARTED;
      }
   }

   @Override
   public synchronized void pause() throws IOException
   {
      // Pausing a player that has not started yet or is already paused is a no-op, not an error.
      if (state == PlayerState.PREPARED || state == PlayerState.PAUSED)
      {
         return;
      }
      
      if (state != PlayerState.STARTED)
      {
         throw new IOException("pause: " + state.toString());
      }
 
      // If the current child throws, every child is paused and a report of each child's state,
      // with the current one starred, is posted; state still becomes PAUSED.
      try
      {
         players[currentIndex].pause();
      }
      catch (RuntimeException e)
      {
         // note each player's state and pause every player
         StringBuilder sb = new StringBuilder(1024);
         sb.append(e.getMessage()).append("\n");
         
         for (int i = 0; i < players.length; ++i)
         {
            sb.append(String.format("%d%s: %s\n", i, (i == currentIndex ? "*" : ""),
                  (players[i].isPlaying() ? "playing" : "paused")));
            try
            {
               players[i].pause();
            }
            catch (Exception f)
            {
            }
         }
         AudioNoteApplication.postError(sb.toString(), e);
      }
       
      state = PlayerState.PAUSED;
   }

   SectionTimer seekTimer = new SectionTimer("seekTo");
   
   /**
    * Seeks to the given time across the whole playlist. Playback resumes
    * afterwards if isPlay is set or the current player was playing.
    */
   private synchronized void seekInternal(long requestedTime, boolean isPlay) throws IOException
   {
      // need at least one entry
      if (players.length == 0) return;
      seekTimer.start("init");
      
      if (state == PlayerState.IDLE || state == PlayerState.STOPPED)
      {
         throw new IOException("seek: " + state.toString());
      }
      
      if (seeking)
      {
         return;
      }
      
      seeking = true;
      
      try
      {
         seekTimer.start("duration/elapsed");
         // clamp to the total duration; while playing, start no earlier than 600 ms
         long target = Math.min(getDuration(),
               Math.max((players[currentIndex].isPlaying()) ? 600 : 0, requestedTime));            
         int runningDuration = 0;
         int i;
         // Finds the first child whose cumulative end reaches the target: with children of 3000
         // and 5000 ms and a target of 4000, the loop stops at index 1 with runningDuration 8000.
         for (i = 0; i < players.length; ++i)
         {
            runningDuration += players[i].getDuration();
            if (runningDuration >= target)
            {
               break;
            }
         }
               
         seekTimer.start("pause");
         resumeOnSeek = isPlay || (players[currentIndex].isPlaying());
         // When switching children, the old one is paused so it does not play alongside the new
         // one, and this object is attached to the new one before seeking.
         if (i != currentIndex)
         {
            if (players[currentIndex].isPlaying())
            {
               players[currentIndex].pause();
            }
            
            players[i].setListener(this);
         }
         
         seekTimer.start("seek");
         // position within the track that holds the target time
         long subTrackTime = target - (runningDuration - players[i].getDuration());
         players[i].seek(subTrackTime);
         
         // The old child is detached only after the seek, so its later events no longer reach this
         // object.
         if (currentIndex != i)
         {
            players[currentIndex].setListener(null);
         }
         
         seekTimer.start("play");
         currentIndex = i;
         if (resumeOnSeek && players[currentIndex].isPlaying() == false)
         {
            players[currentIndex].play();
         }
       }
       finally
       {
          // Cleared in finally so that a failing seek does not block later seeks.
          seeking = false;
       }
       
       seekTimer.stop();
   }
   
   @Override
   public void seek(long requestedTime) throws IOException
   {
      seekInternal(requestedTime, false);
   }

   @Override
   public synchronized void onTrackCompleted(BasePlayer player) {
      
      // Completion of the last child, or of any child when no later one exists, ends the playlist:
      // state returns to PREPARED so play can start again, and the event goes on to this player's
      // listener.
      if (player.equals(players[players.length - 1])
            || currentIndex + 1 >= players.length)
      {
         // true "end of song" -- propagate event
         state = PlayerState.PREPARED;
         super.onTrackCompleted(player);
      }
      else
      {
         try
         {
            // Otherwise the next child starts from 0 and the finished one is detached; an
            // IOException here is reported as an error with what and extra both -1.
            currentIndex++;
            players[currentIndex].seek(0);
            players[currentIndex].play();
            players[currentIndex - 1].setListener(null);
         }
         catch (IOException e)
         {
            super.onError(player, -1, -1);
         }
      }
   }

   @Override
   public synchronized void release() {
      // Each child is detached before release so its callbacks no longer reach this object;
      // players then becomes null, which isPlaying checks for.
      if (players != null)
      {
         for (BasePlayer player : players)
         {
            if (player != null)
            {
               player.setListener(null);
               player.release();
            }
         }
         
         players = null;
      }
      
      currentIndex = -1;
      state = PlayerState.IDLE;
   }
}
