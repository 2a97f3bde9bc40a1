package com.prilalio.audionote.media;

public class PcmFeeder extends Pcm16InputStream {
    public PcmFeeder(CafReader reader) {
        source = reader.dataStream;
        blockAlign = reader.bytesPerPacket;
        samplesPerBlock = reader.framesPerPacket;
        decoder = new ImaAdpcmDecoder(this, reader.sampleRate, reader.channelsPerFrame);
        
        //Dynamically set buffer size, about half a second of blocks per buffer.
        int blockCount = (int) Math.max(1, (reader.sampleRate / reader.framesPerPacket) / 2.0);
        // Half a second of packets, at least one: 44100 Hz over 64 frames gives 344 blocks.
        blockBuffer = new byte[blockCount * blockAlign];
    }
}
