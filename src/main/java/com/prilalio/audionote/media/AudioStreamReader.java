/*
 * Sets the inherited Pcm16InputStream fields to read mono blocks through MsAdpcmDecoder; other
 * channel counts throw IOException.
 */
package com.prilalio.audionote.media;

import java.io.IOException;
import java.io.InputStream;

public class AudioStreamReader extends Pcm16InputStream {
	
	public AudioStreamReader(InputStream in, AudioFormatInfo info) throws IOException {
		source = in;
		blockAlign = info.getBlockAlign();
		if (info.getChannels() != 1) {
			throw new IOException("Stereo not supported");
		}

		decoder = new MsAdpcmDecoder(this);
		// A blockAlign of 256 gives 500 samples per block; at 8000 Hz the buffer then holds 8
		// blocks, or 2048 bytes.
		samplesPerBlock = (info.getBlockAlign() - 7) * 2 + 2;
		blockBuffer = new byte[(int)Math.max(1, info.getSampleRate() / samplesPerBlock / 2) * info.getBlockAlign()];
	}
}
