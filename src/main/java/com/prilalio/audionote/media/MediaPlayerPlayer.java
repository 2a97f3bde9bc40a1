/*
 * Plays an entry with Android's MediaPlayer over a slice of a file. open sets the slice as data
 * source and prepares synchronously. play starts the player and schedules a MediaWatchTask, which
 * detects the end of playback and reports completion. Playing is tracked by the timer field: pause
 * and onError clear it under lock, and the watch task reports completion only while it is set.
 * Duration is read once after prepare and cached.
 */
package com.prilalio.audionote.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import com.prilalio.audionote.NoteManager;
import com.prilalio.util.AudioEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;

/*
 * A player which wraps the Android MediaPlayer class.
 */

public class MediaPlayerPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    MediaPlayer mediaPlayer;
    AudioEntry source;
    /**
     * Set to this by play; MediaWatchTask calls pause, seek and onTrackCompleted through it.
     */
    MediaPlayerPlayer currentPlayer;
    /**
     * Non-null while playing; isPlaying reads only this.
     */
    Timer timer;
    boolean prepared = false; /* Set once open() has prepared the player */
    boolean errored = false;
    boolean seeking = false;
    boolean resumeOnSeek = false;
    
    /**
     * Guards timer between pause, onError and the watch task.
     */
    Object lock = new Object();
    
    /**
     * -1 until the first getDuration after prepare.
     */
    long durationMs = -1;
    long lastSeekMs = 0;
    
    public MediaPlayerPlayer() {
        // One MediaPlayer per instance. Error and seek callbacks come back to this object.
        mediaPlayer = new MediaPlayer();
        
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }
    
    /**
     * Reads the source field rather than its argument, so open must set source first.
     */
    private void setSource(AudioEntry entry) throws IOException {
        try {
            AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(new File(source.path), ParcelFileDescriptor.MODE_READ_ONLY), source.offset, source.length);
            // The player keeps its own copy of the descriptor, so ours is closed at once.
            try {
                // MediaPlayer keeps the portion from offset to offset plus length as its data.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), source.offset, source.length);
            } finally {
                afd.close();
            }
        } catch (FileNotFoundException e) {
            // Rethrown with the path and the current note for context.
            throw new FileNotFoundException("PFD File not found: " + source.path + ", noteFile = " + NoteManager.noteFile.getAbsolutePath() + ", title = " + NoteManager.note.title);
        }
    }

    @Override
    public void release() {
        mediaPlayer.release();
        // Any call after release fails on the null player.
        mediaPlayer = null;
    }

    @Override
    public synchronized void seek(long position)  {
        if (position < 0) position = 0;
        if (position > getDuration()) position = getDuration();
        // Takes whole milliseconds as an int. The seek finishes asynchronously and is reported
        // through onSeekComplete.
        mediaPlayer.seekTo((int) position);
        lastSeekMs = 0;
    }

    @Override
    public void open(AudioEntry entry) throws IOException  {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        source = entry;
        setSource(entry);
        // Synchronous; getDuration and getPosition give real values only after this.
        mediaPlayer.prepare();
        prepared = true;
    }

    @Override
    public long getDuration() {
        if (prepared && durationMs == -1) {
            durationMs = mediaPlayer.getDuration();
        }
        return durationMs;
    }

    @Override
    public long getPosition() {
        if (!prepared) return -1;
        // Example: with a duration of 10000 ms, a reported 23000 ms loops twice to 3000.
        long duration = getDuration();
        
        // Wrap positions past the end back into range
        long currentPosition = mediaPlayer.getCurrentPosition();

        // An unknown duration (-1) or 0 leaves the position as it is.
        while (duration > 0 && currentPosition > duration) currentPosition -= duration;
        
        return currentPosition;
    }

    @Override
    public synchronized boolean isPlaying() {
        return timer != null;
    }
    
    @Override
    public boolean isReady() {
        return prepared;
    }

    /*
     * Call back for when piece of audio completes
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onTrackCompleted(this);
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Under lock so the watch task cannot see a timer that is being cleared.
        synchronized(lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        
        errored = true;
        super.onError(this, what, extra);
        // false tells MediaPlayer the error was not handled.
        return false;
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seeking = false;
        
        //If we're resuming from a seek, continue playback immediately.
        if (resumeOnSeek) {
            // Playback restarts only when resumeOnSeek is set; an IOException from play is
            // dropped.
            try {
                // Called through BasePlayer, whose play() declares IOException
                ((BasePlayer) this).play();
            } catch (IOException e) {
                //Do Nothing
            }
        }
    }
    
    @Override
    public synchronized void pause() {
        // Clearing the timer first makes the watch task's timer != null check fail, so a pause is
        // not reported as completion.
        synchronized(lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        
        mediaPlayer.pause();
    }
    
    @Override
    public synchronized void play() {
        //Auto-rewind if less than half a second left
        if (getDuration() - getPosition() < 500) seek(0);
        
        mediaPlayer.start();
        Thread.yield();
        try {
            // Waits up to 20 × 50 = 1000 ms for MediaPlayer to report playing, because the watch
            // loop exits at once if it is not.
            for (int i = 0; i < 20 && !mediaPlayer.isPlaying(); i++) Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        currentPlayer = this;
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Runs once after 100 ms; the task then loops for itself while playing lasts.
        timer.schedule(new MediaWatchTask(this), 100);
    }
}
