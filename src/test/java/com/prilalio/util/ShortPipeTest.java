/*
 * Checks that clear() drops unread samples.
 */
package com.prilalio.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class ShortPipeTest {
	@Test
	public void aClearedPipeTakesNewSamplesAndReadsThemFromTheStart() {
		ShortPipe pipe = new ShortPipe();
		pipe.write(new short[] { 1, 2, 3 });
		short[] out = new short[3];
		assertEquals(1, pipe.read(out, 0, 1));
		// Samples 2 and 3 are still unread; after clear, a read of three returns only the two new
		// ones.
		pipe.clear();
		pipe.write(new short[] { 7, 8 });
		assertEquals(2, pipe.read(out, 0, 3));
		assertEquals(7, out[0]);
		assertEquals(8, out[1]);
	}
}
