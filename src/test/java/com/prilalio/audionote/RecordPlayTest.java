/*
 * Drives the Lite note activity under Robolectric against simulated hardware: a microphone fed by
 * Tone, registered storage figures, a bound MediaService, and the ShadowSpeaker configured on the
 * class. Each test records, pauses, plays, seeks or signals a call through the activity or the
 * MediaEngine singleton, then checks the static state in NoteManager and the engine and the views
 * and dialogs shown. startLite builds the activity first and only then calls hostDevices, so the
 * devices are in place before the first record call. Audio runs on real threads in real time:
 * waitFor sleeps and then idles the main looper, which is why durations and positions are asserted
 * within wide margins.
 */
package com.prilalio.audionote;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilalio.audionote.lite.NoteActivityLite;
import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.media.AudioFormatInfoTest;
import com.prilalio.audionote.media.MultipleMediaPlayer;
import com.prilalio.util.RecordFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (record), 4 (play), 21 (calls) and the Lite recording cap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeaker.class)
public class RecordPlayTest {
	/** The microphone hears a 440 Hz tone. */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Total samples handed out so far; it picks which slice of the one-second tone the next
		 * read copies.
		 */
		int t;
		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			// 20 ms of sound a read, as a device delivers it.
			int n = Math.min(sizeInShorts, 320);
			// The tone is rebuilt just long enough to cover the slice, and t % 16000 restarts it
			// every 16000 samples, e.g. t = 15840 and n = 320 build tone(16160) and copy its
			// samples 15840 to 16159.
			System.arraycopy(AudioFormatInfoTest.tone(t % 16000 + n), t % 16000, audioData, offsetInShorts, n);
			t += n;
			// Sleeping per read paces the recorder to the wall clock, so recorded durations follow
			// waitFor; an interrupt only cuts the pause short.
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			return n;
		}
	}

	/**
	 * JUnit runs this before every test, and the tests read static state such as NoteManager.note
	 * and MediaEngine.getInstance(), so each starts from AppState.freshProcess().
	 */
	@Before
	public void setUp() throws Exception {
		AppState.freshProcess();
	}

	/** The device has a microphone that hears a tone, free storage, and runs the media service. */
	static void hostDevices() {
		// The host hands a bound connection the binder of the running service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), MediaService.class),
			new MediaServiceBinder(Robolectric.buildService(MediaService.class).create().get()));
		// Every AudioRecord read in the test process now comes from a new Tone starting at sample
		// 0.
		ShadowAudioRecord.setSource(new Tone());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// Total, free and available block counts for external storage; the storage test swaps the
		// available count to 100 and then restores these figures.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/**
	 * The sleep lets the recorder and player threads run in real time; idling the main looper then
	 * runs what they posted, so views are updated before the caller asserts.
	 */
	static void waitFor(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(getMainLooper()).idle();
	}

	static NoteActivityLite startLite() {
		NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
		a.getSharedPreferences("NotePrefs", 0).edit().putBoolean("hideUpgradeMessage", true).commit();
		hostDevices();
		return a;
	}

	/**
	 * The extra 200 ms after pausing lets the segment be closed and the note updated before the
	 * caller reads NoteManager.
	 */
	static void record(NoteActivityLite a, long ms) throws Exception {
		a.record(null);
		waitFor(ms);
		a.recordPause(null);
		waitFor(200);
	}

	static String label(NoteActivityLite a) {
		return ((TextView) a.findViewById(R.id.label_timecode)).getText().toString();
	}

	@Test
	public void recordingTwiceMakesTwoSegmentsInTheNote() throws Exception {
		NoteActivityLite a = startLite();
		a.record(null);
		assertTrue(MediaEngine.getInstance().isRecording());
		assertTrue(MediaService.foregroundMode);
		assertEquals(View.VISIBLE, a.findViewById(R.id.recordPause).getVisibility());
		waitFor(1300);
		// After 1.3 s the label may show either 0:01 or 0:02, depending on thread timing.
		assertTrue(label(a), label(a).matches("Recording 0:0[12]"));
		a.recordPause(null);
		waitFor(200);
		assertFalse(MediaEngine.getInstance().isRecording());
		assertEquals(View.VISIBLE, a.findViewById(R.id.record).getVisibility());
		long first = NoteManager.note.recordDuration;
		assertTrue("" + first, first > 800 && first < 3000);
		// The seek bar's maximum follows the recorded length, within one second.
		assertEquals(first, ((SeekBar) a.findViewById(R.id.seekBar)).getMax(), 1000);

		record(a, 700);
		File f = NoteManager.noteFile;
		// A segment larger than the 90-byte header holds some audio; both segments are stored
		// inside the single note file.
		assertTrue(RecordFile.find(f, "record0.wav").first.getSize() > 90);
		assertNotNull(RecordFile.find(f, "record1.wav"));
		assertEquals(2, NoteManager.audioFiles.size());
		// recordDuration adds up over segments, so the second one's length is the total minus the
		// first.
		long second = NoteManager.note.recordDuration - first;
		assertTrue("" + second, second > 300 && second < 2500);
	}

	@Test
	public void playPauseSkipAndPlayToTheEnd() throws Exception {
		NoteActivityLite a = startLite();
		// Two segments of about one second each, so later seeks cross the boundary between them.
		record(a, 1000);
		record(a, 1000);
		long total = NoteManager.note.recordDuration;

		a.play(null);
		assertTrue(MediaEngine.getInstance().isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		waitFor(600);
		long pos = MediaEngine.getInstance().getPosition();
		assertTrue("" + pos, pos > 200 && pos < 1600);
		// The label reads elapsed time over total time.
		assertTrue(label(a), label(a).matches("0:0[01] / 0:0[12]"));
		a.pause(null);
		assertFalse(MediaEngine.getInstance().isPlaying());
		assertEquals(pos, MediaEngine.getInstance().getPosition(), 400);
		long paused = MediaEngine.getInstance().getPosition();
		// The position is kept with the note and restored when it is opened again.
		NoteManager.note.title = "Talk";
		NoteManager.note.markModified();
		NoteManager.saveCurrent();
		NoteManager.openNoteQuietly("Talk.audionote");
		MediaEngine.getInstance().openPlayer();
		// The position is checked only after the player is reopened for the loaded note.
		assertEquals(paused, MediaEngine.getInstance().getPosition(), 300);

		// Across the segment boundary and back.
		a.ff(null);
		assertEquals(total, MediaEngine.getInstance().getPosition(), 50);
		a.rewind(null);
		assertEquals(0, MediaEngine.getInstance().getPosition(), 50);
		// With segments of about 1000 ms, total - 700 lands inside the second segment.
		MediaEngine.getInstance().seek(total - 700);
		assertEquals(total - 700, MediaEngine.getInstance().getPosition(), 50);

		a.play(null);
		// 2.5 s is well past the remaining 700 ms, so playback has ended and the stored position
		// is exactly the total.
		waitFor(2500);
		assertFalse(MediaEngine.getInstance().isPlaying());
		assertEquals(total, NoteManager.note.playbackPosition);
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

		// Play near the end starts again from the beginning, and pause then stops it.
		MultipleMediaPlayer player = new MultipleMediaPlayer();
		// A player separate from the engine, over the same segments.
		player.openPlaylist(NoteManager.audioFiles);
		player.seek(total - 100);
		player.play();
		assertTrue(player.isPlaying());
		player.pause();
		assertFalse(player.isPlaying());
		player.release();
	}

	@Test
	public void theEndOfTheLastRecordingDoesNotWaitForTheEngine() throws Exception {
		NoteActivityLite a = startLite();
		record(a, 500);
		MediaEngine engine = MediaEngine.getInstance();
		MultipleMediaPlayer player = engine.player;
		// The timer thread ends the one track while the main thread is inside the engine.
		Thread end = new Thread(() -> player.onTrackCompleted(player));
		synchronized (engine) {
			end.start();
			// Had completion needed the engine's lock, the thread would still be blocked after the
			// 3 s timeout and the assertion would fail.
			end.join(3000);
			assertFalse(end.isAlive());
		}
	}

	@Test
	public void callPausesRecordingAndPlayback() throws Exception {
		NoteActivityLite a = startLite();
		a.record(null);
		waitFor(500);
		// A ringing call stops recording at once; the 200 ms wait lets the single segment be
		// closed.
		MediaEngine.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
		assertFalse(MediaEngine.getInstance().isRecording());
		waitFor(200);
		assertEquals(1, NoteManager.audioFiles.size());

		a.play(null);
		assertTrue(MediaEngine.getInstance().isPlaying());
		// Going off hook stops playback as well.
		MediaEngine.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertFalse(MediaEngine.getInstance().isPlaying());
	}

	@Test
	public void liteStopsRecordingAtFiveMinutes() throws Exception {
		NoteActivityLite a = startLite();
		// 500 ms below the five-minute cap of 300000 ms, so one second of recording crosses it and
		// the engine stops by itself.
		NoteManager.note.recordDuration = 5 * 60 * 1000 - 500;
		a.record(null);
		waitFor(1000);
		assertFalse(MediaEngine.getInstance().isRecording());
		assertEquals(a.getString(R.string.upgrade_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Clears the latest dialog so the next assertion sees a newly shown one.
		ShadowDialog.reset();
		// At exactly the cap, recording is refused before it starts.
		NoteManager.note.recordDuration = 5 * 60 * 1000;
		a.record(null);
		assertFalse(MediaEngine.getInstance().isRecording());
		assertEquals(a.getString(R.string.upgrade_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void devicesThatFailShowTheirDialogs() throws Exception {
		NoteActivityLite a = startLite();
		// With no microphone feature the activity shows its own message.
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
		a.record(null);
		assertEquals(a.getString(R.string.error_mic_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);

		// Storage nearly full: recording is refused.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
		a.record(null);
		assertFalse(MediaEngine.getInstance().isRecording());
		assertEquals(a.getString(R.string.error_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

		// No recorder can start when its file can't be made.
		File tmpDir = new File(NoteManager.tmpDir);
		// The temp directory is emptied and removed, and a one-byte file takes its path, so no
		// recording file can be created there.
		for (File f : tmpDir.listFiles()) f.delete();
		tmpDir.delete();
		java.nio.file.Files.write(tmpDir.toPath(), new byte[1]);
		a.record(null);
		assertFalse(MediaEngine.getInstance().isRecording());
		assertEquals(a.getString(R.string.error_record), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tmpDir.delete();
		// Restores the temp directory for the rest of the test.
		tmpDir.mkdirs();

		// A recording that can't be read can't be played.
		record(a, 500);
		File f = NoteManager.noteFile;
		// Each entry holds the offset of its segment inside the note file.
		long offset = NoteManager.audioFiles.get(0).offset;
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(offset);
			// Zeroes the first 44 bytes of that segment, the start of its WAV header including the
			// RIFF tag, so the segment can no longer be opened.
			raf.write(new byte[44]);
		}
		a.play(null);
		assertFalse(MediaEngine.getInstance().isPlaying());
		assertEquals(a.getString(R.string.error_play), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
