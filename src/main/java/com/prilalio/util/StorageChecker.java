/*
 * Compares free space on external storage with two adjustable byte thresholds.
 */
package com.prilalio.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageChecker {

	// 2 MB
	public static long minFreeBytes = 1024 * 1024 * 2;
	
	// 60 MB
	public static long reserveBytes = 1024 * 1024 * 60;
	
	public static boolean isLowOnSpace() {
		return isBelow(minFreeBytes);
	}
	
	public static boolean isCacheSpaceLow() {
		return isBelow(reserveBytes);
	}
	
	private static boolean isBelow(long bytes) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting before multiplying keeps the product in long; 4096-byte blocks times a million
		// already exceed int range.
		long bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
		return bytesAvailable < bytes;
	}
	
}
