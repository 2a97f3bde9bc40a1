/*
 * Tests the WAV reader, writer and repair code on one second of MS ADPCM tone written as the
 * recorder does. Recordings are checked for their header fields, their decoded length and
 * closeness to the input, and how whole samples are read. Further tests cover players competing
 * for the audio track, clamping in VolumeLimiter, and in-place repair of cut-off WAV and MP4
 * files.
 */
package com.prilalio.audionote.media;

import com.prilalio.util.AudioEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioFormatInfoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * count samples of a sine at amplitude 20000, sampled 16000 times a second, so tone(16000) is
	 * one second.
	 */
	public static short[] tone(int count) {
		short[] s = new short[count];
		for (int i = 0; i < count; i++) s[i] = (short) (20000 * Math.sin(2 * Math.PI * 437 * i / 16000.0));
		return s;
	}

	/** Writes 1 s of a tone the way WavAdpcmRecorder does. */
	public static File record(File f) throws Exception {
		AudioFormatInfo wav = AudioFormatInfo.create(f, 1, 0, 4, 16000, true);
		MsAdpcmWriter writer = new MsAdpcmWriter(wav);
		writer.write(tone(16000), 0, 16000);
		writer.finish();
		wav.close();
		return f;
	}

	@Test
	public void msAdpcmRoundTripThroughTheReader() throws Exception {
		File f = record(tmp.newFile("rec0.wav"));
		// A 90-byte header followed only by whole 256-byte blocks.
		assertEquals(0, (f.length() - 90) % 256);
		AudioFormatInfo info = AudioFormatInfo.open(f, 0, (int) f.length());
		assertEquals(16000, info.getSampleRate());
		assertEquals(1, info.getChannels());
		assertEquals(256, info.getBlockAlign());
		// 32 blocks of 500 samples: 1 s, as WavPlayer works out the duration.
		assertEquals(32 * 500 * 2, info.getDataLength());
		assertEquals(1000, 1000L * info.getDataLength() / (info.getSampleRate() * info.getFrameSize()));

		InputStream pcm = info.getPcmStream();
		byte[] bytes = new byte[(int) info.getDataLength()];
		int got = 0, n;
		while (got < bytes.length && (n = pcm.read(bytes, got, bytes.length - got)) > 0) got += n;
		assertEquals(bytes.length, got);
		short[] in = tone(16000);
		double error = 0;
		for (int i = 0; i < in.length; i++) {
			// Little-endian 16-bit samples: the low byte is masked, and the high byte keeps its
			// sign when shifted.
			short out = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
			error += Math.pow(out - in[i], 2);
		}
		// ADPCM is lossy, so only an RMS error below 1500 is required.
		assertTrue("rms " + Math.sqrt(error / in.length), Math.sqrt(error / in.length) < 1500);
		// An odd count reads whole samples only.
		pcm.reset();
		// After reset, asking for 3 bytes yields 2, a single whole sample.
		assertEquals(2, pcm.read(new byte[3], 0, 3));
		info.close();
	}

	@Test
	public void aPlayerWaitingForTheTrackLetsItsOwnerGiveItUp() throws Exception {
		File f = record(tmp.newFile("rec2.wav"));
		AudioEntry entry = new AudioEntry(f.getPath(), 0, f.length(), f.getName());
		// The playlist plays .wav segments with WavPlayer.
		WavPlayer first = new WavPlayer(), second = new WavPlayer();
		first.open(entry);
		second.open(entry);
		first.play();
		// second.play() runs on its own thread because it is expected to wait while first holds
		// the track.
		Thread waiting = new Thread(() -> { try { second.play(); } catch (Exception e) { } });
		waiting.start();
		Thread.sleep(200);
		Thread pause = new Thread(first::pause);
		pause.start();
		// pause must return within 5 s from another thread, after which the waiting player gets to
		// play.
		pause.join(5000);
		assertFalse(pause.isAlive());
		waiting.join(5000);
		assertTrue(second.isPlaying());
		second.release();
		first.release();
	}

	@Test
	public void aLoudBlockAfterAQuietOneIsNotWrappedRound() {
		VolumeLimiter limiter = new VolumeLimiter(16000);
		short[] quiet = new short[1000];
		java.util.Arrays.fill(quiet, (short) 100);
		limiter.limit(quiet);
		short[] loud = new short[1000];
		java.util.Arrays.fill(loud, (short) 12000);
		limiter.limit(loud);
		// If the limiter scales the loud block above 32767, the first sample must saturate at
		// Short.MAX_VALUE rather than wrap round to a negative short.
		assertEquals(Short.MAX_VALUE, loud[0]);
	}

	@Test
	public void cutOffRecordingIsRepairedInPlace() throws Exception {
		File f = record(tmp.newFile("rec1.wav"));
		// A crash leaves the sizes unwritten and a part block at the end.
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// 90 + 10 × 256 + 100 = 2750 bytes: the header, ten whole blocks and 100 bytes of a
		// partial block.
		raf.setLength(90 + 10 * 256 + 100);
		raf.seek(4); raf.writeInt(0);
		raf.seek(86); raf.writeInt(0);
		raf.close();
		// The damaged file fails the check with false, repair with true succeeds, and the same
		// check then passes.
		assertFalse(AudioFormatInfo.processFile(f, false));
		assertTrue(AudioFormatInfo.processFile(f, true));
		assertTrue(AudioFormatInfo.processFile(f, false));
		AudioFormatInfo repaired = AudioFormatInfo.open(f, 0, (int) f.length());
		// Ten blocks × 500 samples × 2 bytes = 10000 bytes; the partial block is dropped.
		assertEquals(10 * 500 * 2, repaired.getDataLength());
		// The stream ends with the last block, not with stale blocks of an earlier read.
		InputStream pcm = repaired.getPcmStream();
		int total = 0, n;
		// 3000 bytes is not a multiple of one block's 1000 PCM bytes, so the reads straddle block
		// boundaries.
		byte[] buffer = new byte[3000];
		while ((n = pcm.read(buffer)) > 0) total += n;
		assertEquals(10 * 500 * 2, total);

		// An MP4 recording cut off before its moov atom gets one, and its mdat size.
		File mp4 = tmp.newFile("rec2.mp4");
		// A 24-byte ftyp box, an mdat header whose size is 0, and 3200 zero bytes of media data.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + 3200);
		b.putInt(24).put("ftyp".getBytes()).put("mp42".getBytes()).putInt(0).put("mp42isom".getBytes());
		b.putInt(0).put("mdat".getBytes());
		java.nio.file.Files.write(mp4.toPath(), b.array());
		assertFalse(Mp4Faststart.processFile(mp4, false));
		assertTrue(Mp4Faststart.processFile(mp4, true));
		assertTrue(new String(java.nio.file.Files.readAllBytes(mp4.toPath()), "ISO-8859-1").contains("moov"));
		assertTrue(Mp4Faststart.processFile(mp4, false));

		File notWav = tmp.newFile("x.wav");
		java.nio.file.Files.write(notWav.toPath(), new byte[200]);
		// 200 zero bytes with a .wav name are rejected even when repair is asked for.
		assertFalse(AudioFormatInfo.processSegment(new AudioEntry(notWav.getPath(), 0, 200, "x.wav"), true));
	}
}
