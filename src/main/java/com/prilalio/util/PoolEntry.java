/*
 * One pooled array, the pool it belongs to, and how many holders it has; zero means free for
 * reuse.
 */
package com.prilalio.util;

class PoolEntry {

    PoolEntry(ShortArrayPool owner) {
        this.owner = owner;
    }

    final ShortArrayPool owner;

    int refCount;
    short[] data;

}
