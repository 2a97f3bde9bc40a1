/*
 * Drives recording and playback for the note held in NoteManager, through one lazily created
 * shared instance. Playback uses a MultipleMediaPlayer built over NoteManager.audioFiles.
 * Recording tries a series of formats and sample rates until one recorder starts. Two timers feed
 * listeners: PlaybackPositionTask reports the player position and RecordingPositionTask reports
 * the growing record length. A ringing or off-hook call pauses both, unless an interrupt listener
 * is set, and player and recorder errors go to an ErrorHandler. Positions and durations are
 * written back to NoteManager.note, so many calls need that note to be set.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prilalio.audionote.media.AudioCodec;
import com.prilalio.audionote.media.BasePlayer;
import com.prilalio.audionote.media.MediaRecorderWrapper;
import com.prilalio.audionote.media.MultipleMediaPlayer;
import com.prilalio.audionote.media.OutputFormat;
import com.prilalio.audionote.media.PlayerListener;
import com.prilalio.util.SectionTimer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

/**
 * Contains the core logic for recording and playing back audio.
 */
public class MediaEngine extends PhoneStateListener implements PlayerListener, com.prilalio.audionote.media.ErrorHandler {

	private static MediaEngine instance;
	
	/**
	 * Player over the note's audio files. It is null after release or a failed play, and
	 * PlaybackPositionTask reads it directly.
	 */
	MultipleMediaPlayer player;
	/**
	 * Fires RecordingPositionTask every 250 ms while recording; recordPause cancels it.
	 */
	private Timer recordTimer;
	/**
	 * Fires PlaybackPositionTask during playback; it is cancelled on pause, release and track
	 * completion.
	 */
	private Timer positionTimer;
	/**
	 * Active recorder, set only by a successful record and cleared by recordPause.
	 */
	private AudioCodec recorder;
	private ErrorHandler errorHandler;
	CallInterruptListener interruptListener = null;
	ProgressListener progressListener;
	/**
	 * Wall-clock start of the current recording segment. isRecording treats a non-null value as
	 * recording.
	 */
	Date recordStartTime;
	PlaybackCallback playbackCallback;
	
	/**
	 * Opens the player at once; a failure is printed and ignored, so the player may not be ready
	 * afterwards.
	 */
	public MediaEngine() {
		try {
			openPlayer();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * @return The shared instance of MediaEngine, created on first use.
	 */
	public static MediaEngine getInstance() {
		if (instance == null) {
			instance = new MediaEngine();
		}
		return instance;
	}

	
	/**
	 * Advances to desired location.
	 */
	public synchronized void seek(long position) throws IOException {
		// The stored position is read back from the player rather than taken from the argument, so
		// it matches where the player landed.
		if (player != null && player.isReady()) {
			player.seek(position);
            NoteManager.note.playbackPosition = player.getPosition();
		}
	}
	
	public void listenForCalls(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes for this listener arrive in onCallStateChanged.
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onTrackCompleted(BasePlayer player) {
		// Stops position updates before telling the playback callback that the track ended.
		if (positionTimer != null) {
			positionTimer.cancel();
		}
		
		if (playbackCallback != null) playbackCallback.onPlaybackComplete();
		
	}

	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	public synchronized void setInterruptListener(CallInterruptListener listener) {
		this.interruptListener = listener;
	}

	/**
	 * Subscribe a listener to receive updates on playback position.
	 * @param listener PlaybackCallback to be notified
	 */
	public synchronized void setPlaybackCallback(PlaybackCallback listener) {
		this.playbackCallback = listener;
	}

	/**
	 * Subscribe a listener to receive updates on recording progress.
	 * @param listener ProgressListener to receive new durations
	 */
	public synchronized void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	@Override
	public boolean onError(BasePlayer player, int what, int extra) {
		// Player errors are reported with MediaPlayer as the type and no throwable. The handler's
		// answer is ignored and false is always returned.
		if (errorHandler != null) errorHandler.onError(MediaPlayer.class, null);
		return false;
	}

	@Override
	public boolean onError(AudioCodec recorder, int what, int extra, Throwable error) {
        // Recorder errors return the handler's answer to the recorder, or false when no handler is
        // set.
        if (errorHandler != null) return errorHandler.onError(AudioCodec.class, error);
        else return false;
	}
	
	/**
	 * Open media source for playback and restore the saved position.
	 */
	public synchronized void openPlayer() throws IOException {
		// Holds NoteManager's class lock while reading its audio file list and note.
		synchronized (NoteManager.class) {
			if (player == null) {
				player = new MultipleMediaPlayer();
			}
			// An existing player is reused: it is released and then reopened on the current file
			// list.
			player.release();
			player.openPlaylist(NoteManager.audioFiles);
			player.setListener(this);
			NoteManager.note.recordDuration = player.getDuration();
			if (player.getDuration() > 0) {
				
				// A saved position within 500 ms of the end restarts at 0. For example, duration
				// 60000 and position 59700 leave 300, so the position resets.
				if (NoteManager.note.recordDuration - NoteManager.note.playbackPosition < 500) {
	        		NoteManager.note.playbackPosition = 0l;
	        	}
				
				// Positions of 500 ms or less are not sought, so the player stays where it opened.
				if (NoteManager.note.playbackPosition > 500) {
					player.seek((int)NoteManager.note.playbackPosition);
				}
			}
		}
		
		// Reports the position, possibly reset, even when the duration is 0.
		if (playbackCallback != null) playbackCallback.onPlaybackPosition(NoteManager.note.playbackPosition);
	}

	/**
	 * Releases the player and stops playback position updates.
	 */
	public synchronized void release() {
		if (player != null) {
			player.release();
		}
		// With player null, isPlaying is false, getPosition falls back to the saved note position,
		// and play builds a new player.
		player = null;
		if (positionTimer != null) {
			positionTimer.cancel();
		}
	}
	
	public synchronized boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public boolean isRecording() {
		return recordStartTime != null;
	}
	
	public synchronized long getPosition() {
		// While recording, the result is the stored duration plus the elapsed time: 30000 stored
		// and 4500 ms since the start gives 34500. Otherwise it is the player position, then the
		// saved playback position, else -1 when nothing is recorded.
		if (recordStartTime != null) {
			return NoteManager.note.recordDuration + (new Date().getTime() - this.recordStartTime.getTime());
		}
		else if (player != null) {
			return player.getPosition();
		}
		else if (NoteManager.note.recordDuration > 0) {
			return NoteManager.note.playbackPosition;
		}
		else {
			return -1;
		}
	}
	
	/** Seek forward 10 seconds.
	 * 
	 * @throws IOException
	 */
	public synchronized void fastForward() throws IOException {
		if (player != null && player.isReady() && NoteManager.note != null) {
			// Clamped to the duration: at 55000 of 60000 the player seeks to 60000, not 65000.
			player.seek(Math.min(player.getDuration(), player.getPosition() + 10000));
			NoteManager.note.playbackPosition = player.getPosition();
		}
	}
	
	/** Pauses the current playback session. */
	public synchronized void pause() throws IOException
	{
		if (player != null) {
			player.pause();
		}
		
		// The timer is cancelled even when no player exists.
		if (positionTimer != null) positionTimer.cancel();
	}
	
	/** Pauses the current recording session. */
	public synchronized void recordPause() throws IOException {
		// Does nothing unless a recorder is active.
		if (recorder != null) {
			recordTimer.cancel();
			try {
				recorder.stop();
			}
			finally {
				// If stop throws, the recorder is still flushed and dropped before the exception
				// propagates.
				recorder.flush();
				recorder = null;
			}
			
			// Adds this segment's length to the total so the next segment continues after it;
			// 30000 plus a 4500 ms segment gives 34500.
			NoteManager.note.recordDuration += new Date().getTime() - this.recordStartTime.getTime();
			this.recordStartTime = null;
			NoteManager.note.markModified();
			
			NoteManager.finishRecording();
		}
	}

	/* Called to indicate an incoming phone call */
	@Override
	public synchronized void onCallStateChanged(int state, String incomingNumber) {
		// Both ringing and off-hook stop audio; idle is ignored. A registered interrupt listener
		// replaces the built-in pausing of recording and playback.
		if (state == TelephonyManager.CALL_STATE_OFFHOOK ||
			state == TelephonyManager.CALL_STATE_RINGING)
		{
			try {
				if (interruptListener != null)
					interruptListener.onAudioStopped();
				else {
					if (isRecording()) {
						recordPause();
					}
					if (isPlaying()) {
						pause();
					}
				}
			}
			catch (IOException error) {
				// Reported as a MediaRecorder error whichever step threw.
				if (errorHandler != null) errorHandler.onError(MediaRecorder.class, error);
			}
		}
	}

	/**
	 * Rewinds the current position by 10 seconds.
	 */
	public synchronized void rewind() throws IOException {
		if (player != null && player.isReady() && NoteManager.note != null) {
			// Clamped at 0: from 4000 the player seeks to 0 rather than -6000.
			player.seek(Math.max(0, player.getPosition() - 10000));
			NoteManager.note.playbackPosition = player.getPosition();
		}
	}
	
	/**
	 * Starts playback at the previously-saved location.
	 */
	public synchronized void play() throws IOException {
		try {
			// openPlayer restores the saved position before play starts.
			openPlayer();
			long rate;
			player.play();
			// A timer left from an earlier play stops before the new one starts.
			if (positionTimer != null) positionTimer.cancel();
			positionTimer = new Timer();
			// The update period is duration/400, clamped to 25–250 ms. For example, 60000 ms gives
			// 150, 5000 gives 25, and 200000 gives 250.
			rate = Math.max(25, Math.min(250, player.getDuration() / 400));
			positionTimer.scheduleAtFixedRate(new PlaybackPositionTask(this),	rate, rate);
		}
		catch (IOException e)
		{
			// On failure the player is discarded and the exception is rethrown.
			player.release();
			player = null;
			throw e;
		}
	}

	/**
	 * Starts recording at the end of the previously-recorded
	 * segment.
	 */
	public synchronized void record() throws IOException {
		if (player != null) {
			// Releasing the player also cancels the playback position timer.
			release();
		}
        SectionTimer timings = new SectionTimer("MediaEngine.record");
        OutputFormat[] formats = {OutputFormat.WAV_ADPCM, OutputFormat.MP4_AAC, OutputFormat.THREEGP_AMR};
        // The first row is used for WAV_ADPCM and the second for the other formats; each row lists
        // rates in the order tried.
        int[][] rates = {{16000, 11025, 8000, 22050}, {8000, 11025, 16000, 22050}};

        String errors = "";
        // Try each format and sample rate until a recorder starts.
        for (OutputFormat format : formats) {
            // Formats are tried in order WAV_ADPCM, MP4_AAC, THREEGP_AMR. The first format and
            // rate pair that prepares and starts wins, giving at most 12 attempts.
            for (int rate : (format == OutputFormat.WAV_ADPCM ? rates[0] : rates[1])) {
                Log.i("MediaEngine", "rate = " + rate);
                timings.start("init");
                recorder = AudioCodec.create(format);
                // The file name is "record" or "audio" followed by the recorder's name.
                String path = new StringBuilder(format == OutputFormat.WAV_ADPCM ? "record" : "audio").append(recorder.getName()).toString();

                timings.start("source");
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setChannels(1);
                timings.start("rate");
                recorder.setSampleRate(rate);
                timings.start("output-NM");
                File dest = NoteManager.createAudioFile(path);
                timings.start("output-set");
                recorder.setSource(dest.getAbsolutePath());
                try {
                    timings.start("listeners");
                    recorder.setListener(this);
                    timings.start("prepare");
                    recorder.prepare();
                    timings.start("start");
                    recorder.start();
                    NoteManager.startRecording();
                }
				catch (Exception e) {
					// Each failure undoes the start bookkeeping, appends the error and any wrapper
					// log to the message, then deletes the file before the next pair is tried.
					NoteManager.finishRecording();
					Log.e("MediaEngine", new StringBuilder().append(e.getClass()).append(": ").append(rate).append(" : ").append(e.getMessage()).toString());
					errors = new StringBuilder(errors)
							.append(e.getClass())
						    .append(": ")
							.append(e.getMessage())
							.append("\n")
							.append(recorder instanceof MediaRecorderWrapper ? new StringBuilder(((MediaRecorderWrapper)recorder).getLog()).append("\n").toString() : "")
							.toString();
                    recorder.setListener(null);
                    recorder.flush();
                    recorder = null;

                    if (dest != null && dest.exists()) {
                        dest.delete();
                    }
                    continue;
			    }
                // After a success, break leaves the rate loop, and the null check below leaves the
                // format loop.
                break;
            }

            if (recorder != null)
            	break;
        }

        // Reached only when all pairs failed; the message lists each failure.
        if (recorder == null) {
        	NoteManager.note.markModified();
            throw new IOException("Recorders failed to start:\n" + errors);
        }
        
        // The start time is set only after a recorder starts, which makes isRecording true and
        // begins 250 ms progress ticks.
        recordStartTime = new Date();
    	recordTimer = new Timer();
		recordTimer.scheduleAtFixedRate(new RecordingPositionTask(this), 250, 250);
	
        NoteManager.note.markModified();

        if (player != null) {
        	player.release();
        }
	}
}
