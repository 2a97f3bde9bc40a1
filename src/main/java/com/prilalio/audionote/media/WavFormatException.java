package com.prilalio.audionote.media;

/**
 * Thrown when WAV data or header values cannot be handled.
 */
public class WavFormatException extends Exception {
    public WavFormatException() {
    }
    
    public WavFormatException(String detailMessage) {
        super(detailMessage);
    }
}
