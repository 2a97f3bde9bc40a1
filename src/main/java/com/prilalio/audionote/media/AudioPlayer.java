package com.prilalio.audionote.media;

import android.media.AudioTrack;

import com.prilalio.util.AudioEntry;
import com.prilalio.util.LogLevel;
import com.prilalio.util.Logger;
import com.prilalio.util.SectionTimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

/*
 * A singleton AudioPlayer
 */
public abstract class AudioPlayer extends BasePlayer {
    // General player variables
    static AudioTrack track;
    /**
     * Guards the shared track and activePlayer; every change of track ownership goes through it.
     */
    static Object playerLock;
    
    //Internal player information
    static AudioPlayer activePlayer;
    /**
     * Counts constructed players; finalize releases the shared track when this drops back to zero.
     */
    public static int liveCount = 0;
    private static int nextPlayerId;
    private int playerId;
    
    Timer timer;
    
    //Track Configuration
    protected InputStream pcmStream;
    protected int streamType, sampleRate, channelConfig, audioFormat, mode, bufferSizeInBytes;
    protected final int bufferMs = 300;
    /**
     * Buffer size the shared track was built with, compared in prepareTrack to decide whether the
     * track must be rebuilt.
     */
    static int activeBufferSize;
    
    protected boolean failed;
    protected boolean prepared;
    
    //Synchronization for pauses
    private volatile boolean stopRequested;
    private volatile boolean needsSeek;
    
    volatile Thread copyThread;
    volatile CopyState copyState;
    Object monitor;
    private volatile boolean running;
    Logger logger = new Logger("ATPlayer", LogLevel.WARN); 
    
    //Raw Copy Buffer
    byte[] rawBytes;
    short[] samples;
    
    //Base position in milliseconds
    long basePositionMs;
    
    /*
     * Shared lock and player id counter
     */
    static {
        playerLock = new Object();
        nextPlayerId = 0;
    }
    
    /*
     * Initializes the state and assigns this player an id
     */
    public AudioPlayer() {
        monitor = new Object();
        stopRequested = false;
        // Starts with a seek so the first copy positions the stream from basePositionMs.
        needsSeek = true;
        basePositionMs = 0;
        running = true;
        copyState = CopyState.NULL;
        synchronized (playerLock) {
            liveCount++;
            playerId = nextPlayerId++;
        }
    }
    
    /*
     * Checks if the specified track is writing audio at the moment.
     */
    final boolean isCurrent(BasePlayer player) {
        return activePlayer == player;
    }
    
    /*
     * Start the Copy Thread for real
     */
    private void startCopyThread() {
        // The copy thread only calls copyLoop. copyLoop sets copyThread to null when it ends, and
        // release and haltPlayback poll for that.
        copyThread = new Thread(new CopyRunnable(this));
        copyThread.setName("ATSingletonPlayer-" + playerId);
        copyThread.setPriority(Thread.MAX_PRIORITY);
        copyThread.start();
        Thread.yield();
    }
    
    
    /*
     * Loops until audio track is ready
     */
    private void awaitTrack() throws IOException {
        // Retries every 25 ms until no other player owns the track, with no timeout; the wait
        // lets go of playerLock so the owner can give the track up. An IOException from
        // prepareTrack ends the wait.
        synchronized (playerLock) {
            while (!prepareTrack()) {
                try {
                    playerLock.wait(25);
                } catch(Exception ex) {}
            }
        }
    }
    
    /*
     * If the current player owns the track, return true.
     * Otherwise allocate a new track (only reallocate if necessary)
     * and mark that this player is active.
     */
    private boolean prepareTrack() throws IOException {
        // Returns false only when another player owns the track, and throws when a new track
        // cannot be initialized.
        synchronized(playerLock) {
            //Only continue if no other player holds the track
            if (activePlayer == null || activePlayer == this) {
                //If there is a config or state that has changed  we need to recreate the track
                if (track == null || track.getStreamType() != streamType || track.getSampleRate() != sampleRate || track.getChannelConfiguration() != channelConfig || track.getAudioFormat() != audioFormat || activeBufferSize != bufferSizeInBytes || track.getState() != AudioTrack.STATE_INITIALIZED) {
                    // Frees the old native track before building one with the new configuration.
                    if (track != null) track.release();
                    track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, mode);
                    Thread.yield();
                }
                // AudioTrack construction can fail without an exception and leave the track
                // uninitialized.
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    failed = true;
                    throw new IOException("Failed to load audio");
                }
                // Ownership and the recorded buffer size are set only after a usable track exists.
                activePlayer = this;
                activeBufferSize = bufferSizeInBytes;
                return true;
            }
            return false;
        }
    }
    
    /*
     * Releases the active track if it's the current player
     */
    private void releaseTrack() {
        synchronized(playerLock) {
            // Only clears ownership; the AudioTrack itself stays allocated for the next player to
            // reuse.
            if (activePlayer == this) activePlayer = null;
        }
    }
    
    /*
     * Returns true if this player owns the active track
     */
    private boolean ownsTrack() {
        return activePlayer == this;
    }
    
    /*
     * Starts the copy thread and waits for it to begin copying
     */
    private void prepareCopy() throws IOException {
        // A player runs only one copy thread at a time.
        if (copyThread != null) throw new RuntimeException("prepare called when copy thread exists");
        
        //Wait until the track is ready
        awaitTrack();
        failed = false;
        
        //Reset the copy state
        needsSeek = true;
        running = true;
        
        // Reset before the thread starts so a stale COPY or DONE from the previous run is not
        // taken as ready.
        copyState = CopyState.NULL;
        startCopyThread();
        
        // Wait for the buffer to be filled
        for (int i = 0; i <= 40; i++) {
            // Polls up to 41 times at 25 ms, about 1 s. On timeout it returns without error and
            // playback starts anyway.
            if (copyState == CopyState.COPY || copyState == CopyState.DONE) break;
            if (copyState == CopyState.ERROR) {
                throw new RuntimeException("prepare failed");
            }
            if (i == 40) break;
            
            //If the copy is still running, sleep for a bit.
            try {
                Thread.sleep(25);
            } catch (Exception e) { }
        }
    }
    
    /*
     * Feeds bytes from the PCM stream into the track until stopped or the stream ends.
     * Runs as separate thread.
     */
    final void copyLoop() {
        // Runs on the copy thread until stopRequested is set, running is cleared, the stream ends
        // or an exception occurs. Ownership is rechecked every pass, so a player that lost the
        // track fails instead of writing to it.
        copyState = CopyState.INIT;
        
        try {
            while (!stopRequested && running) {
                if (!ownsTrack()) throw new Exception("copy buffer does not have access to player");
                int read = 0;
                
                if (needsSeek) {
                    logger.info(playerId + ":copyBuffer.seek");
                    pcmStream.reset();
                    // Converts the millisecond position to a byte offset in proportion to the
                    // bytes available after reset. The result is rounded down to an even count so
                    // 16-bit samples stay aligned. Example: 2500 ms of 10000 ms with 88200 bytes
                    // gives 22050, halved to 11025, then doubled back to a 22050-byte skip.
                    long pcmSeekTo = (long)((double)basePositionMs / getDuration() * ((double)pcmStream.available()) / 2) * 2;
                    pcmStream.skip(pcmSeekTo);
                    copyState = CopyState.INIT;
                    needsSeek = false;
                }
                
                // rawBytes is twice samples.length in bytes, so read / 2 never exceeds
                // samples.length.
                read = pcmStream.read(rawBytes);
                logger.info(playerId + ":copyBuffer.read " + read);
                
                //Nothing available yet, wait and retry.
                if (read == 0) {
                    Thread.sleep(50);
                    continue;
                }
                
                //Nothing to return. End playback.
                else if (read == -1) {
                    // At end of stream, one full buffer of silence is written after the last
                    // samples, then the loop exits on DONE.
                    for (int i = 0; i < samples.length; i++) samples[i] = 0;
                    read = samples.length * 2;
                    copyState = CopyState.DONE;
                }
                
                //Else read all of samples
                else for (int i = 0; i < read / 2; i++) {
                    // Little-endian 16-bit PCM, low byte first. An odd trailing byte is dropped by
                    // read / 2.
                    samples[i] = (short) (
                        (rawBytes[i * 2] & 0xff) |
                        ((rawBytes[i * 2 + 1] & 0xff) << 8)
                    );
                }
                
                //Number of samples to write
                int loopStart = 0;
                loopStart += Math.min(read / 2, samples.length - 0);
                
                //Feed rest of samples; loopStart is the count still to write from j
                for (int j = 0; !stopRequested && running && !needsSeek && loopStart > 0; loopStart = Math.min(read / 2, samples.length) - j) {
                    int written = track.write(samples, j, loopStart);
                    // A negative result is an error code; it does not advance j and ends the write
                    // loop.
                    j += Math.max(written, 0);
                    
                    //If no samples were written, let's sleep
                    if (written == 0) Thread.sleep(25);
                    if (written < 0) break;
                }
                
                if (copyState == CopyState.DONE) break;
                // COPY is what prepareCopy waits for, and it is set only after a buffer has been
                // handed to the track.
                copyState = CopyState.COPY;
            }
        } catch(Exception ex) {
            logger.info(playerId + ":copyBuffer.failed");
            ex.printStackTrace();
            // ERROR makes a waiting prepareCopy throw; needsSeek forces a fresh seek on the next
            // run.
            copyState = CopyState.ERROR;
            failed = true;
            needsSeek = true;
            super.onError(this, 0, 0);
        } finally {
            logger.debug(String.format(playerId + ":copyBuffers END: %s", toString()));
            // Cleared on every exit path, since release and haltPlayback wait for null.
            copyThread = null;
        }
        
        logger.info(playerId + ":copyBuffer.exit");
    }
    
    
    
    
    
    /*
     * Stops playback and gives up the shared track.
     */
    @Override
    public synchronized void release() {
        if (!stopRequested) {
            try {
                // Set once and never cleared, so later calls do nothing and this player's copy
                // loop cannot run again.
                stopRequested = true;
                if (timer != null) timer.cancel();
                if (ownsTrack()) {
                    track.stop();
                    // Waits at most 20 × 50 ms = 1 s for the copy thread to finish before giving
                    // up the track. Any exception is swallowed.
                    for(int i = 0; i < 20 && copyThread != null; i++) Thread.sleep(50);
                    releaseTrack();
                }
            }
            catch (Exception ex) {
            }
        }
    }
    
    /*
     * Moves the playhead to the given position in milliseconds
     */
    @Override
    public synchronized void seek(long position) throws IOException {
        logger.info(playerId + ":seek.begin " + position);
        if (position > getDuration()) position = getDuration();
        if (position < 0) position = 0;
        boolean wasPlaying = isPlaying();
        // haltPlayback resets basePositionMs to 0 and sets needsSeek. The new position is stored
        // afterwards, and play restarts copying from it.
        if (wasPlaying) haltPlayback();
        basePositionMs = position;
        if (wasPlaying) play();
        logger.info(playerId + ":seek.end");
    }
    
    
    /*
     * Allocate the sample buffers and check that the track can be acquired.
     */
    @Override
    public synchronized void open(AudioEntry entry) throws IOException {
        if (pcmStream == null) throw new IOException("PcmStream not created");
        if (bufferSizeInBytes == 0) throw new IOException("Sample size of 0");
        
        // samples holds bufferSizeInBytes shorts and rawBytes twice that in bytes, one raw byte
        // pair per sample slot.
        samples = new short[bufferSizeInBytes];
        rawBytes = new byte[bufferSizeInBytes * 2];
        
        try {
            // Acquires the track only to prove it can be built with this configuration; the
            // finally gives it back at once. On failure, failed is set and prepared stays false.
            awaitTrack();
        } catch(IOException ex) {
            failed = true;
            return;
        } finally {
            releaseTrack();
        }
        prepared = true;
    }
    
    /*
     * Pauses, then passes the completion on
     */
    @Override
    public void onTrackCompleted(BasePlayer player) {
        try {
            pause();
            super.onTrackCompleted(player);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public synchronized long getPosition() {
        // The head position counts frames since play; haltPlayback waits for it to return to 0, so
        // it is added to basePositionMs, but only while this player owns the shared track.
        // Multiplying by 1000 first keeps millisecond precision: 22050 frames at 44100 Hz is
        // 500 ms. A track must already exist.
        return (ownsTrack() && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) ? ((long)1000) * track.getPlaybackHeadPosition() / track.getSampleRate() + basePositionMs : basePositionMs;
    }
    
    @Override
    public synchronized boolean isPlaying() {
        // Playing means owning the track with a timer set. play sets the timer and haltPlayback
        // clears it.
        return ownsTrack() && timer != null;
    }
    
    @Override
    public boolean isReady() {
        return prepared;
    }
    
    /*
     * Stops the current playback, reseting position.
     */
    public synchronized void haltPlayback() {
        if (isPlaying()) {
            // With 10 waits of 25 ms, 10 of 50 ms and 20 of 100 ms, the stop may take up to 2750
            // ms before it is declared failed.
            int timeout = 40;
            logger.info(playerId + ":stop.start");
            //Stop the player, timer, and set current player to none
            if (!ownsTrack()) throw new RuntimeException("stop called without player");
            if (timer != null) timer.cancel();
            timer = null;
            // Order matters: cancel the completion timer, let copyLoop see running false, then
            // stop the track.
            running = false;
            track.stop();
            Thread.yield();
            
            //Wait until the copy thread has ended and the track has stopped and rewound.
            for (int i = 0; i < timeout; i++) {
                if (copyThread == null && track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED && track.getPlaybackHeadPosition() == 0) {
                    break;
                }
                
                //If the stop hasn't propogated, let's let the buffer play a bit
                int waitTime = 25;
                if (i >= 10) waitTime = 50;
                if (i >= 20) waitTime = 100;
                try {
                    Thread.sleep(waitTime);
                } catch(Exception e) {
                    
                }
            }
            // Throws while still owning the track; ownership is released only after a confirmed
            // stop.
            if (copyThread != null || track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED || track.getPlaybackHeadPosition() != 0) {
                throw new RuntimeException("stop failed");
            }
            releaseTrack();
            logger.info(playerId + ":stop.end");
            // Halting rewinds to 0; pause and seek restore their own position after this.
            basePositionMs = 0;
            needsSeek = true;
        }
    }
    
    @Override
    public void finalize() {
        // All players share one static track, so only the last finalized player releases it.
        synchronized (playerLock) {
            liveCount--;
            if (liveCount == 0 && track != null) track.release();
        }
    }
    
    /*
     * Stops playback and keeps the current position
     */
    @Override
    public synchronized void pause() {
        if (!ownsTrack()) throw new RuntimeException("pause called without player");
        // Read before haltPlayback, which resets both the head position and basePositionMs. The
        // local shadows the field until it is restored below.
        long basePositionMs = getPosition();
        logger.info(playerId + ":pause.begin " + track.getPlayState());
        haltPlayback();
        logger.info(playerId + ":pause.end " + track.getPlayState());
        this.basePositionMs = basePositionMs;
        // Forces the next copy to skip to the saved position.
        needsSeek = true;
    }
    
    /*
     * Plays the player from the current position in the buffer.
     */
    @Override
    public synchronized void play() throws IOException {
        SectionTimer st = new SectionTimer("play");
        st.start("acquire");
        // Blocks until this player owns the track.
        awaitTrack();
        st.start("checks");
        if (!ownsTrack()) throw new RuntimeException("play called without player");
        logger.info(playerId + ":play.begin " + track.getPlayState());
        
        //Auto-rewind if less than half a second left
        if (getDuration() - getPosition() < 500) seek(0);
        
        //Run copy loop with current parameters
        st.start("prepare");
        // prepareCopy throws if a copy thread still exists from an earlier run.
        prepareCopy();
        st.start("play");
        track.play();
        
        //Set timer
        st.start("doneTimer");
        if (timer != null) timer.cancel();
        // The first completion check fires one second before the expected end, then repeats every
        // 50 ms. Example: duration 10000 ms from base 2000 ms gives a first check after 7000 ms; a
        // negative remainder starts checking at once.
        int leadTime = 1000;
        int timeLeft = (int) (getDuration() - basePositionMs) - leadTime;
        timer = new Timer();
        timer.scheduleAtFixedRate(new PlaybackTimerTask(this), Math.max(0, timeLeft), 50);
        logger.info(playerId + ":play.end");
    }
}
