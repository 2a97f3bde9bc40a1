/*
 * Reads only a window of a file, from byte start for length bytes, as if it were the whole stream.
 * position counts bytes consumed inside the window, and reads, skip and available are all clamped
 * to length minus position, so the window's end reads as end of stream. reset returns to the
 * window start, and callers get no file channel.
 */
package com.prilalio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class BoundedFileInputStream extends FileInputStream {

    private long length;
    private long start;
    private long position;

    public BoundedFileInputStream(File file, long start, long length) throws IOException {
        super(file);
        this.start = start;
        this.length = length;
        // A length of -1 means everything from start to the end of the file.
        if (length == -1)
            this.length = file.length() - start;
        if (start + length > file.length()) {
            // super has already opened the file, so it is closed before throwing.
            close();
            throw new IOException("Length out of file bounds");
        }
        this.position = 0;
        super.skip(start);
        super.getChannel().position(start);
    }

    @Override
    public int available() {
        // Bytes left in the window, e.g. length 10 and position 8 give 2.
        return (int)(length - position);
    }

    @Override
    public FileChannel getChannel() {
        return null;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int bytesRead = read(b);
        // Masking to 0..255 keeps a 0xFF byte from being mistaken for the -1 end marker.
        return bytesRead > 0 ? (b[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int available = available();
        if (available == 0) {
            return -1;
        }
        // Example: with 2 bytes left, a request for 5 reads at most 2.
        byteCount = Math.min(available, byteCount);
        int bytesRead = super.read(buffer, byteOffset, byteCount);
        if (bytesRead > 0)
            position += bytesRead;
        return bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Goes back to the window start, since marks are not supported.
        super.getChannel().position(start);
        this.position = 0;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long total = 0;
        while (true) {
            // position is only updated after the loop, so available() minus total is what remains;
            // e.g. with 10 left, skip(20) skips 10, then asks for 0, gets 0 and stops.
            long amt = Math.min(available() - total, byteCount - total);
            long skipped = super.skip(amt);
            if (skipped <= 0) {
                break;
            }
            total += skipped;
        }
        this.position += total;
        return total;
    }

}
