package com.prilalio.audionote;

/**
 * Receives errors reported by MediaEngine.
 */
public interface ErrorHandler {
	public abstract boolean onError(@SuppressWarnings("rawtypes") Class type, Throwable error);
}
