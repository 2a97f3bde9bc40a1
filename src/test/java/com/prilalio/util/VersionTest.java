/*
 * Checks Version ordering and how it handles text it cannot parse.
 */
package com.prilalio.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class VersionTest {
	@Test
	public void oddTextIsToleratedAndKeptAsText() {
		assertEquals("2.4b-beta", new Version("2.4b-beta").toString());
		// The suffix does not change the order, yet toString keeps the text as given.
		assertEquals(0, new Version("2.4b-beta").compareTo(new Version("2.4")));
		assertEquals(0, new Version("").compareTo(new Version("garbage")));
		assertEquals("", new Version(null).toString());
	}

	@Test
	public void comparesPartsNumerically() {
		assertEquals(-1, new Version("2.4.9").compareTo(new Version("2.4.10")));
		assertEquals(1, new Version("3").compareTo(new Version("2.9.9")));
		// A missing part equals zero, so 1.0 sorts before 1.0.1 only because the extra part is
		// nonzero.
		assertEquals(0, new Version("2.4").compareTo(new Version("2.4.0")));
		assertEquals(-1, new Version("1.0").compareTo(new Version("1.0.1")));
	}
}
