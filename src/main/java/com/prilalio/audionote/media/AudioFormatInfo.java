package com.prilalio.audionote.media;

import com.prilalio.util.AudioEntry;
import com.prilalio.util.BoundedFileInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * WAV (RIFF) files: reads 16-bit PCM and MS-ADPCM, writes MS-ADPCM with a 90-byte header, and
 * repairs the sizes of a recording that was cut off. Sizes and lengths given out are those of the
 * decoded PCM16 data.
 */
public class AudioFormatInfo {
	static final int PCM = 1, MS_ADPCM = 2;
	/** RIFF header, a 50-byte fmt chunk, a fact chunk and the data chunk header. */
	public static final int ADPCM_HEADER_SIZE = 90;

	private File file;
	private long start;
	private int formatTag, channels, blockAlign, bitsPerSample, samplesPerBlock;
	private long sampleRate;
	private long dataOffset, dataSize;
	private long factOffset = -1;
	private InputStream pcmStream;
	private InputStream rawStream;
	private OutputStream output;

	/** Reads the header of the WAV file lying in [offset, offset + length) of file. */
	public static AudioFormatInfo open(File file, int offset, int length) throws WavFormatException, IOException {
		AudioFormatInfo info = new AudioFormatInfo();
		info.file = file;
		info.start = offset;
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			info.readHeader(raf, offset, length);
		} finally {
			raf.close();
		}
		return info;
	}

	/** Starts an MS-ADPCM file; the sizes are set by close(). blockAlign 0 takes the usual one for the rate. */
	public static AudioFormatInfo create(File file, int channels, int blockAlign, int bitsPerSample,
			int sampleRate, boolean msAdpcm) throws WavFormatException, IOException {
		if (!msAdpcm || bitsPerSample != 4 || channels < 1 || channels > 2)
			throw new WavFormatException("Only 4-bit MS-ADPCM mono or stereo is written");
		AudioFormatInfo info = new AudioFormatInfo();
		info.file = file;
		info.formatTag = MS_ADPCM;
		info.channels = channels;
		info.sampleRate = sampleRate;
		info.bitsPerSample = bitsPerSample;
		info.blockAlign = (blockAlign > 0) ? blockAlign : 256 * channels * Math.max(1, sampleRate / 11025);
		info.samplesPerBlock = adpcmSamplesPerBlock(info.blockAlign, channels);
		info.dataOffset = ADPCM_HEADER_SIZE;
		info.output = new BufferedOutputStream(new FileOutputStream(file));
		info.output.write(info.adpcmHeader(0));
		return info;
	}

	/** Checks, and with fix set repairs, the sizes of a whole WAV file. */
	public static boolean processFile(File file, boolean fix) throws IOException {
		return processRegion(file, fix, 0, file.length());
	}

	/** Checks, and with fix set repairs, the sizes of a WAV segment stored inside a note. */
	public static boolean processSegment(AudioEntry entry, boolean fix) throws IOException {
		return processRegion(new File(entry.path), fix, entry.offset, entry.length);
	}

	/**
	 * The data runs to the end of the region in whole blocks; the RIFF and data sizes (and the
	 * fact sample count) are made to say so. False if the header can't be read, or if it is wrong
	 * and fix is not set.
	 */
	private static boolean processRegion(File file, boolean fix, long offset, long length) throws IOException {
		AudioFormatInfo info = new AudioFormatInfo();
		RandomAccessFile raf = new RandomAccessFile(file, fix ? "rw" : "r");
		try {
			try {
				info.readHeader(raf, offset, length);
			} catch (WavFormatException e) {
				return false;
			}
			long available = offset + length - info.dataOffset;
			long size = available / info.blockAlign * info.blockAlign;
			raf.seek(info.dataOffset - 4);
			long written = info.readInt(raf);
			raf.seek(offset + 4);
			long riff = info.readInt(raf);
			long wantedRiff = info.dataOffset - offset - 8 + size;
			if (written == size && riff == wantedRiff)
				return true;
			if (!fix)
				return false;
			info.writeInt(raf, offset + 4, wantedRiff);
			info.writeInt(raf, info.dataOffset - 4, size);
			if (info.formatTag == MS_ADPCM && info.factOffset > 0)
				info.writeInt(raf, info.factOffset, size / info.blockAlign * info.samplesPerBlock);
			return true;
		} finally {
			raf.close();
		}
	}

	private void readHeader(RandomAccessFile raf, long offset, long length) throws IOException, WavFormatException {
		long end = Math.min(offset + length, raf.length());
		byte[] tag = new byte[4];
		raf.seek(offset);
		if (end - offset < 12 || !readTag(raf, tag).equals("RIFF"))
			throw new WavFormatException("Not a RIFF file");
		readInt(raf);
		if (!readTag(raf, tag).equals("WAVE"))
			throw new WavFormatException("Not a WAVE file");
		boolean haveFormat = false;
		while (raf.getFilePointer() + 8 <= end) {
			String id = readTag(raf, tag);
			long size = readInt(raf);
			long body = raf.getFilePointer();
			if (id.equals("fmt ")) {
				if (size < 16)
					throw new WavFormatException("Short fmt chunk");
				formatTag = readShort(raf);
				channels = readShort(raf);
				sampleRate = readInt(raf);
				readInt(raf);
				blockAlign = readShort(raf);
				bitsPerSample = readShort(raf);
				if (formatTag == MS_ADPCM && size >= 20) {
					readShort(raf);
					samplesPerBlock = readShort(raf);
				}
				haveFormat = true;
			} else if (id.equals("fact")) {
				factOffset = body;
			} else if (id.equals("data")) {
				if (!haveFormat)
					throw new WavFormatException("No fmt chunk before data");
				checkFormat();
				dataOffset = body;
				// A cut-off recording has a size of 0 or one past the end: the data then runs to
				// the end of the region, in whole blocks.
				long available = end - body;
				dataSize = (size <= 0 || size > available) ? available : size;
				dataSize = dataSize / blockAlign * blockAlign;
				return;
			}
			raf.seek(body + size + (size & 1));
		}
		throw new WavFormatException("No data chunk");
	}

	private void checkFormat() throws WavFormatException {
		if (channels < 1 || sampleRate <= 0 || blockAlign <= 0)
			throw new WavFormatException("Bad format values");
		if (formatTag == PCM && bitsPerSample != 16)
			throw new WavFormatException("Only 16-bit PCM is supported");
		if (formatTag == MS_ADPCM && samplesPerBlock <= 0)
			samplesPerBlock = adpcmSamplesPerBlock(blockAlign, channels);
		if (formatTag != PCM && formatTag != MS_ADPCM)
			throw new WavFormatException("Unsupported format tag " + formatTag);
	}

	/** Samples per MS-ADPCM block: two in the block header, then two per data byte of a channel. */
	private static int adpcmSamplesPerBlock(int blockAlign, int channels) {
		return (blockAlign - 7 * channels) * 2 / channels + 2;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	/** Bytes of decoded PCM16 in one block. */
	public int getBlockSize() {
		return (formatTag == MS_ADPCM) ? samplesPerBlock * 2 * channels : blockAlign;
	}

	public int getChannels() {
		return channels;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	/** Bytes of decoded PCM16 data. */
	public long getDataLength() {
		return (formatTag == MS_ADPCM) ? dataSize / blockAlign * samplesPerBlock * 2 * channels : dataSize;
	}

	/** Bytes of one decoded PCM16 frame. */
	public int getFrameSize() {
		return 2 * channels;
	}

	/** The decoded PCM16 data as a stream that can be reset and skipped. */
	public InputStream getPcmStream() throws IOException {
		if (pcmStream == null) {
			rawStream = new BoundedFileInputStream(file, dataOffset, dataSize);
			pcmStream = (formatTag == MS_ADPCM) ? new AudioStreamReader(rawStream, this) : rawStream;
		}
		return pcmStream;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	/** Closes the streams; after writing, the RIFF, fact and data sizes are set. */
	public void close() throws IOException {
		if (rawStream != null)
			rawStream.close();
		rawStream = pcmStream = null;
		if (output != null) {
			output.close();
			output = null;
			long size = (file.length() - ADPCM_HEADER_SIZE) / blockAlign * blockAlign;
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(0);
				raf.write(adpcmHeader(size));
			} finally {
				raf.close();
			}
		}
	}

	private byte[] adpcmHeader(long size) {
		ByteBuffer b = ByteBuffer.allocate(ADPCM_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt((int) (ADPCM_HEADER_SIZE - 8 + size)).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(50).putShort((short) MS_ADPCM).putShort((short) channels);
		b.putInt((int) sampleRate).putInt((int) (sampleRate * blockAlign / samplesPerBlock));
		b.putShort((short) blockAlign).putShort((short) bitsPerSample).putShort((short) 32);
		b.putShort((short) samplesPerBlock).putShort((short) AdpcmEncoder.coefficientSets.length);
		for (int[] pair : AdpcmEncoder.coefficientSets)
			b.putShort((short) pair[0]).putShort((short) pair[1]);
		b.put("fact".getBytes()).putInt(4).putInt((int) (size / blockAlign * samplesPerBlock));
		b.put("data".getBytes()).putInt((int) size);
		return b.array();
	}

	private String readTag(RandomAccessFile raf, byte[] tag) throws IOException {
		raf.readFully(tag);
		return new String(tag, "US-ASCII");
	}

	private long readInt(RandomAccessFile raf) throws IOException {
		byte[] b = new byte[4];
		raf.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
	}

	private int readShort(RandomAccessFile raf) throws IOException {
		byte[] b = new byte[2];
		raf.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
	}

	private void writeInt(RandomAccessFile raf, long position, long value) throws IOException {
		raf.seek(position);
		raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array());
	}
}
