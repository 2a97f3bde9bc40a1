package com.prilalio.util;

/**
 * One recording segment: the byte range [offset, offset + length) of the file at path, stored in
 * the note under name.
 */
public class AudioEntry {
	public String path;
	public final long offset;
	public final long length;
	public final String name;

	public AudioEntry(String path, long offset, long length, String name) {
		this.path = path;
		this.offset = offset;
		this.length = length;
		this.name = name;
	}
}
