/*
 * Plays a WAV region through the inherited AudioTrack setup. open reads the header for the entry's
 * offset and length with AudioFormatInfo, fills the base class's stream fields and PCM stream,
 * then hands over to the base open.
 */
package com.prilalio.audionote.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prilalio.util.AudioEntry;

import java.io.File;
import java.io.IOException;

public class WavPlayer extends AudioPlayer {
    private AudioFormatInfo reader;
    /**
     * -1 means the duration is not yet computed.
     */
    long cachedDuration = -1;
    
    @Override
    public void release() {
        // Exceptions are printed, not rethrown.
        try {
            if (reader != null) reader.close();
            super.release();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override public void open(AudioEntry entry) throws IOException {
        try {
            reader = AudioFormatInfo.open(new File(entry.path), (int) entry.offset, (int) entry.length);
            // Rounds the minimum track buffer up to whole blocks, at least one, then doubles:
            // block 512 and minimum 1400 give ceil(2.73)=3, so 512*2*3=3072 bytes.
            bufferSizeInBytes = reader.getBlockSize() * 2 * Math.max(1,  (int)Math.ceil((double) AudioTrack.getMinBufferSize((int) reader.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / reader.getBlockSize()));

            //Initialize configuration
            streamType = AudioManager.STREAM_MUSIC;
            sampleRate = (int) reader.getSampleRate();
            // Output is always mono 16-bit PCM, whatever the file holds.
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            mode = AudioTrack.MODE_STREAM;
            
            pcmStream = reader.getPcmStream();
            getDuration();
        } catch (WavFormatException e) {
            // Marks failure and converts the error; the base open is then not reached.
            failed = true;
            e.printStackTrace(System.err);
            throw new IOException(e.getMessage());
        }
        super.open(entry);
    }

    @Override public long getDuration() {
        // Milliseconds as 1000*dataLength/(sampleRate*frameSize), in long arithmetic: 320000 bytes
        // at 16000 Hz with 2-byte frames gives 10000 ms.
        if (cachedDuration == -1) cachedDuration = (long)1000 * reader.getDataLength() / (reader.getSampleRate() * reader.getFrameSize());
        return cachedDuration;
    }
}
