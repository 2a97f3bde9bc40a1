/*
 * Callback that reports a codec error with its codes and cause.
 */
package com.prilalio.audionote.media;

public interface ErrorHandler {
    boolean onError(AudioCodec codec, int what, int extra, Throwable e);
}
