package com.prilalio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as "2.4.9". Any text is accepted: each dot-separated part counts by its
 * leading digits, so "2.4b" reads as 2.4 and text without digits as 0.
 */
public class Version implements Comparable<Version> {
	/** The running app's version, set when the note screen starts; "0" until then. */
	public static Version CURRENT = new Version("0");

	private final String text;
	private final List<Integer> parts = new ArrayList<Integer>();

	public Version(String text) {
		this.text = (text == null) ? "" : text.trim();
		for (String part : this.text.split("\\.")) {
			int i = 0, value = 0;
			while (i < part.length() && Character.isDigit(part.charAt(i)) && value < 100000000)
				value = value * 10 + (part.charAt(i++) - '0');
			parts.add(value);
		}
	}

	/** Returns -1, 0 or 1; missing parts count as 0, so "2.4" equals "2.4.0". */
	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
			int a = (i < parts.size()) ? parts.get(i) : 0;
			int b = (i < other.parts.size()) ? other.parts.get(i) : 0;
			if (a != b)
				return (a < b) ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return text;
	}
}
