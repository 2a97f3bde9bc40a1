/*
 * Checks that a skip past the end of a 20-byte window on a 100-byte file stops at the window's
 * end, after which reads report end of stream.
 */
package com.prilalio.util;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class BoundedFileInputStreamTest {
	@Test
	public void aSkipPastTheRangeStopsAtItsEnd() throws Exception {
		File f = File.createTempFile("range", ".bin");
		Files.write(f.toPath(), new byte[100]);
		BoundedFileInputStream in = new BoundedFileInputStream(f, 10, 20);
		assertEquals(20, in.skip(50));
		assertEquals(-1, in.read(new byte[4]));
		in.close();
		f.delete();
	}
}
