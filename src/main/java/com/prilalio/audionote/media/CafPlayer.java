/*
 * Plays an IMA4-coded CAF entry through the shared AudioTrack machinery of AudioPlayer. open
 * parses the file with CafReader, sizes the track buffer from the packet size and the minimum
 * AudioTrack buffer, sets 16-bit mono streaming at the file's rate, wraps the data in a PcmFeeder
 * and only then hands over to the parent open. release closes the reader before the parent
 * release.
 */
package com.prilalio.audionote.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prilalio.util.AudioEntry;

import java.io.File;
import java.io.IOException;

public class CafPlayer extends AudioPlayer {
    CafReader reader;

    @Override
    public void release() {
        try {
            if (this.reader != null) {
                this.reader.close();
            }
            super.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void open(AudioEntry entry) throws IOException {
        try {
            // The offset and length are cast to int, so an entry must lie within the first 2 GB of
            // the file.
            this.reader = CafReader.open(new File(entry.path), (int) entry.offset, (int) entry.length);
            // twice the smallest multiple of the block size covering the minimum AudioTrack buffer
            this.bufferSizeInBytes = (this.reader.bytesPerPacket * 2) * Math.max(1, (int) Math.ceil(((double) AudioTrack.getMinBufferSize((int) this.reader.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)) / ((double) this.reader.bytesPerPacket)));
            this.streamType = AudioManager.STREAM_MUSIC;
            this.sampleRate = (int) this.reader.sampleRate;
            this.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            this.mode = AudioTrack.MODE_STREAM;
            this.pcmStream = new PcmFeeder(this.reader);
        } catch (IOException e) {
            this.failed = true;
            e.printStackTrace(System.err);
            throw e;
        }
        // The parent open needs pcmStream and bufferSizeInBytes, so it must run after the fields
        // above are set.
        super.open(entry);
    }

    @Override
    public long getDuration() {
        // Needs open to have set reader. Example: 441000 frames at 44100 Hz gives 10000 ms.
        return (long) (1000L * this.reader.frameCount / this.reader.sampleRate);
    }
}
