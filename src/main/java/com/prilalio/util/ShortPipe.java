/*
 * A first-in first-out queue of shorts held in chunks. write copies each slice into a pooled array
 * of exactly that length and appends it to pending. read copies from the head chunk starting at
 * readOffset, and removes and releases each chunk once it is fully consumed. available tracks the
 * unread total, and log keeps a text trace for getLog.
 */
package com.prilalio.util;

import com.prilalio.audionote.AudioNoteApplication;

import java.util.LinkedList;

public class ShortPipe {

    private int available = 0;
    private LinkedList pending = new LinkedList();
    private int readOffset = 0;


    ShortArrayPool pool;

    public ShortPipe() {
        log.append("init\n");
        this.pool = new ShortArrayPool();
    }

    public void clear() {
        pool.scan();
        pool.destroy();
        // The destroyed pool can hand out no more arrays, so later writes take a new one.
        this.pool = new ShortArrayPool();
        this.pending.clear();
        readOffset = 0;
        available = 0;
    }

    public void write(short[] arr) {
        write(arr, 0, arr.length);
    }

    public void write(short[] arr, int off, int len) {
        short[] arr2 = null;
        // On OutOfMemoryError the failure is reported and the low-memory handler runs before one
        // retry; a second failure is not caught.
        try {
            arr2 = pool.acquire(len);
        }
        catch (OutOfMemoryError e) {
            AudioNoteApplication.reportOutOfMemory("ShortArrayPipe.write: len = " + len + ", available = " + available, e);
            AudioNoteApplication.instance.onLowMemory();
            if (arr2 != null) pool.release(null);
            // Drop unused arrays and re-try acquire()
            pool.releaseUnused();
            arr2 = pool.acquire(len);
        }

        System.arraycopy(arr, off, arr2, 0, len);
        pending.add(arr2);
        available += len;

        // Starting the trace over past 2048 characters keeps it bounded.
        if (log.length() > 2048)
            log.setLength(0);
        log.append("write: " + arr + ", " + off + ", " + len + ": available = " + available + "\n");
    }

    public int read(short[] buf, int offset, int length) {

        log.append("read: " + buf + ", " + offset + ", " + length + ": available = " + available + "\n");
        log.append("read: arrays.size, isEmpty = " + pending.size() + ", " + pending.isEmpty() + "\n");

        int bytesRead = 0;

        while (!pending.isEmpty() && length > 0) {

            short[] next = (short[])pending.getFirst();

            int len = next.length - readOffset;
            int nextOffset = 0;

            log.append("read: arrays.size = " + pending.size() + ", (offset, length) = (" + readOffset + ", " + next.length + "), len = " + len + "\n");

            // Example: with a head chunk of 4, readOffset 0 and a request for 3, 3 are copied and
            // readOffset becomes 3; a next request for 5 takes the last 1, removes the chunk,
            // resets readOffset to 0 and moves on.
            if (len > length) {
                len = length;
                nextOffset = readOffset + len;
            } else {
                pending.remove();
                pool.release(next);
                pool.scan();
            }

            System.arraycopy(next, readOffset, buf, offset, len);

            readOffset = nextOffset;
            offset += len;
            length -= len;
            bytesRead += len;

        }

        available -= bytesRead;

        log.append("read: read = " + bytesRead + ", available = " + available + "\n");

        // Counts shorts copied, and is 0 rather than -1 when nothing is pending.
        return bytesRead;

    }

    /**
     * Field initializers run before the constructor body, so log already exists when the
     * constructor appends to it.
     */
    private StringBuilder log = new StringBuilder(4096);

    public String getLog() {
        return log.toString();
    }

}
