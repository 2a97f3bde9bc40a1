/*
 * Parses the header of a CAF file held in a slice of a larger file and exposes its audio
 * description and a stream over its sound data. open walks the big-endian chunk headers, reads the
 * desc chunk, skips unknown chunks and returns once a data chunk is found. The desc chunk must
 * come before the data chunk, and only IMA4 with 64 frames per packet is accepted. The header
 * stream is closed on return, while dataStream stays open until close.
 */
package com.prilalio.audionote.media;

import com.prilalio.util.BoundedFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CafReader {
    public String formatId;
    public int formatFlags;
    public int bytesPerPacket;
    public int framesPerPacket;
    public int channelsPerFrame;
    public int bitsPerChannel;
    public double sampleRate;
    public long frameCount;
    public InputStream dataStream;
    
    /*
     * Opens a Caf file on the specified stream
     */
    public static CafReader open(File cafFile, int offset, int length) throws IOException {
        FileInputStream stream = new BoundedFileInputStream(cafFile, offset, length);

        try {
            //The stream starts at offset and is limited to length bytes
            long fileSize = stream.available();
            // Sized for the largest read, the 32-byte desc body.
            byte[] tmp = new byte[32];
            
            //First check the header
            int read = stream.read(tmp, 0, 8);
            // Only the 4-byte file type is checked; the other 4 header bytes are read and ignored.
            if (read != 8 || !(new String(tmp, 0, 4)).equals("caff")) throw new IOException("Not a Caf file");
            
            //Parse the caff file
            CafReader reader = new CafReader();

            // Each pass reads one 12-byte chunk header. A short read throws, so a slice that ends
            // before any data chunk fails with "Invalid Chunk Header".
            while (read > 0) {
                read = stream.read(tmp, 0, 12);
                if (read != 12) throw new IOException("Invalid Chunk Header");
                
                String chunkType = new String(tmp,0,4);
                // ByteBuffer is big-endian by default, as CAF sizes are. The value -1 is let
                // through, and the data branch reads it as "runs to the end of the stream".
                long chunkSize = ByteBuffer.wrap(tmp, 4, 8).getLong();
                if (chunkSize < -1) throw new IOException("Invalid Chunk Size");

                if (chunkType.equals("desc")) {
                    // Exactly 32 bytes are read whatever chunkSize says.
                    read = stream.read(tmp, 0, 32);
                    if (read != 32) throw new IOException("Invalid Description Chunk");

                    ByteBuffer buffer = ByteBuffer.wrap(tmp, 0, 32);
                    // Read the description
                    reader.sampleRate = buffer.getDouble(0);
                    reader.formatId = new String(tmp, 8, 4);
                    reader.formatFlags = buffer.getInt(12);
                    reader.bytesPerPacket = buffer.getInt(16);
                    reader.framesPerPacket = buffer.getInt(20);
                    reader.channelsPerFrame = buffer.getInt(24);
                    reader.bitsPerChannel = buffer.getInt(28);

                    // Verify the formate (IMA 4)
                    if (!reader.formatId.equals("ima4")) throw new IOException("Unsupported CAF codec: " + reader.formatId);

                    // IMA 4 packets hold 64 frames in 34 bytes per channel
                    if (!(reader.sampleRate > 0) || Double.isInfinite(reader.sampleRate)
                            || reader.channelsPerFrame < 1
                            || reader.framesPerPacket != 64
                            || (long) reader.bytesPerPacket != 34L * reader.channelsPerFrame) {
                        // This also keeps bytesPerPacket nonzero for the frame count division
                        // below. Example: stereo needs 68 bytes per packet.
                        throw new IOException("Invalid CAF description");
                    }
                } else if (chunkType.equals("data")) {
                    // The frame count needs bytesPerPacket, so a data chunk seen before desc is
                    // rejected.
                    if (reader.formatId == null) throw new IOException("Missing CAF description");
                    // The data body starts with a 4-byte edit count, so a sized chunk must hold at
                    // least that much.
                    if (chunkSize != -1 && chunkSize < 4) throw new IOException("Invalid Chunk Size");
                    // Read the editCount
                    stream.read(tmp,0,4);
                    
                    //Copy the length of the sound data
                    long dataSize;
                    if (chunkSize == -1) {
                        dataSize = stream.available();
                    } else {
                        dataSize = chunkSize - 4;
                    }
                    // Absolute file position of the sound data. Example: offset 1000, fileSize
                    // 5000 and 4000 bytes left give 2000, which is 1000 bytes into the entry.
                    reader.dataStream = new BoundedFileInputStream(cafFile, (offset + fileSize) - stream.available(), dataSize);
                    
                    //Read the number of frames from the data size
                    reader.frameCount = (int) (dataSize / reader.bytesPerPacket) * reader.framesPerPacket;
                } else {
                    // Skip the body if we don't recognize it
                    stream.skip(chunkSize);
                }

                // dataStream is set only after desc has set a positive rate, so this returns as
                // soon as the data chunk is read. Example frame count: 3400 data bytes / 34 = 100
                // packets × 64 = 6400 frames, and a trailing partial packet is dropped.
                if (reader.dataStream !=  null && reader.sampleRate != 0) {
                    return reader;
                }
            }
        } finally {
            // Only the header stream is closed; dataStream is a separate stream.
            stream.close();
        }

        return null;
    }
    
    /*
     * Closes the dataStream if it exists
     */
    public void close() throws IOException {
        if (dataStream != null) dataStream.close();
    }
}
