/*
 * Keeps bitmaps in memory under a byte budget, in two parallel lists where the key and the bitmap
 * at the same index belong together. put appends at the tail, and when the budget would be
 * exceeded, evict drops entries from the head, so the oldest inserted go first; get does not
 * reorder anything. Sizes are estimated from pixel format and dimensions and summed again by size
 * on every put. The constructor publishes the newest instance in AudioNoteApplication.cache, and
 * finalize clears that field only if it still points here.
 */
package com.prilalio.util;

import android.graphics.Bitmap;

import com.prilalio.audionote.AudioNoteApplication;

import java.util.Iterator;
import java.util.LinkedList;

public class BitmapCache {

    private LinkedList bitmaps = new LinkedList();
    private LinkedList keys = new LinkedList();
    private long maxBytes;

    public BitmapCache(long maxBytes) {
        this.maxBytes = maxBytes;
        AudioNoteApplication.cache = this;
    }

    /**
     * Counts 2 bytes per pixel for RGB_565 and 4 for any other config, e.g. a 100x50 ARGB_8888
     * bitmap counts as 20000 bytes.
     */
    private static long getSize(Bitmap bmp) {
        return (bmp.getConfig() ==  Bitmap.Config.RGB_565 ? 2 : 4) * bmp.getWidth() * bmp.getHeight();
    }

    /**
     * Removes head entries from both lists together until at least the given number of bytes is
     * freed or nothing is left.
     */
    private void evict(long bytes) {
        long freeBytes = bytes;
        while (freeBytes > 0) {

            Bitmap bmp = null;
            if (bitmaps.isEmpty()) {
                break;
            }

            bmp = (Bitmap)bitmaps.getFirst();

            // Should not get here
            if (bmp == null) {
                break;
            }

            freeBytes -= getSize(bmp);
            bitmaps.removeFirst();
            keys.removeFirst();

        }
    }

    /**
     * Linear search for the first matching key, so with a repeated key the earliest entry wins;
     * key must not be null.
     */
    public synchronized Bitmap get(String key) {
        int i = 0;
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String k = (String)it.next();
            if (key.equals(k))
                return (Bitmap)bitmaps.get(i);
            i += 1;
        }
        return null;
    }

    public synchronized void clear() {
        bitmaps.clear();
        keys.clear();
    }

    public synchronized void put(String key, Bitmap bmp) {
        // Null bitmaps and bitmaps larger than the whole budget are simply not stored.
        if (bmp == null)
            return;

        long bmpSize = getSize(bmp);
        if (bmpSize > maxBytes)
            return;

        // evict frees at least bmpSize bytes unless the cache empties first, so a total that was
        // within maxBytes stays within it after the append.
        long curSize = size();
        if (curSize + bmpSize > maxBytes)
            evict(bmpSize);

        keys.add(key);
        bitmaps.add(bmp);
    }

    public synchronized long size() {
        long bytes = 0;
        for (Iterator it = bitmaps.iterator(); it.hasNext();) {
            Bitmap bmp = (Bitmap)it.next();
            bytes += getSize(bmp);
        }
        return bytes;
    }

    @Override
    protected void finalize() throws Throwable {
        if (AudioNoteApplication.cache == this)
            AudioNoteApplication.cache = null;
        super.finalize();
    }

}
