/*
 * Progress of the copy thread, set by copyLoop and polled by prepareCopy.
 */
package com.prilalio.audionote.media;

enum CopyState {
    ERROR,
    NULL,
    INIT,
    COPY,
    DONE
}
