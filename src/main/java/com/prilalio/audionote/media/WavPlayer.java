package com.prilalio.audionote.media;

import android.media.AudioTrack;

import com.prilalio.util.AudioEntry;

import java.io.File;
import java.io.IOException;

public class WavPlayer extends AudioPlayer {
    WavReader reader;

    @Override
    public void release() {
        try {
            // The reader is null if open never ran or failed before assigning it.
            if (this.reader != null) {
                this.reader.close();
            }
            super.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void open(AudioEntry audio_file) throws IOException {
        try {
            this.reader = WavReader.open(new File(audio_file.path), (int) audio_file.offset, (int) audio_file.length);
            // twice the smallest multiple of the block size covering the minimum AudioTrack buffer
            this.bufferSizeInBytes = (this.reader.bytesPerPacket * 2) * Math.max(1, (int) Math.ceil(((double) AudioTrack.getMinBufferSize((int) this.reader.sampleRate, 4, 2)) / ((double) this.reader.bytesPerPacket)));
            this.streamType = 3;
            this.sampleRate = (int) this.reader.sampleRate;
            this.channelConfig = 4;
            this.audioFormat = 2;
            this.mode = 1;
            this.pcmStream = new PcmFeeder(this.reader);
        } catch (IOException e) {
            this.failed = true;
            e.printStackTrace(System.err);
            // Rethrown after marking failure, so super.open is never reached on a bad file.
            throw e;
        }
        super.open(audio_file);
    }

    @Override
    public long getDuration() {
        // Milliseconds; for example 32000 frames at 16000 Hz gives 2000.
        return (long) (1000L * this.reader.frameCount / this.reader.sampleRate);
    }
}
