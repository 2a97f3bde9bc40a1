/*
 * Reuses short arrays whose length matches exactly, tracking each array's holders in a PoolEntry.
 * acquire returns the first free entry of the requested size or appends a new one. release
 * decrements the entry found by array identity, and releaseUnused drops every free entry. After
 * destroy the list is null, so further calls fail.
 */
package com.prilalio.util;

import java.util.ArrayList;
import java.util.List;

public class ShortArrayPool {

    List items = new ArrayList(8);

    public synchronized void releaseUnused() {
        for (int i = 0; i < items.size(); ++i) {
            PoolEntry e = (PoolEntry)items.get(i);
            if (e.refCount == 0) {
                items.remove(i);
                // Steps back so the element shifted into slot i is checked too.
                --i;
            }
        }
    }

    public synchronized void release(short[] arr) {
        for (int i = 0; i < items.size(); ++i) {
            PoolEntry e = (PoolEntry)items.get(i);
            if (e.data == arr) {
                e.refCount -= 1;
                return;
            }
        }
    }

    public synchronized short[] acquire(int arrSize) {
        for (int i = 0; i < items.size(); ++i) {
            PoolEntry e = (PoolEntry)items.get(i);
            if (e.refCount != 0)
                continue;
            // A reused array keeps its old contents, so callers must overwrite what they use.
            if (e.data.length == arrSize) {
                e.refCount += 1;
                return e.data;
            }
        }
        PoolEntry e = new PoolEntry(this);
        e.refCount += 1;
        e.data = new short[arrSize];
        items.add(e);
        return e.data;
    }

    public synchronized void destroy() {
        items.clear();
        items = null;
    }

    public void scan() {
        for (int i = 0; i < items.size(); ++i) {
            PoolEntry e = (PoolEntry)items.get(i);
        }
    }

}
