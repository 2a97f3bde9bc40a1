/*
 * Keeps Android's media store in step with the note files. Deletions remove rows by exact path or,
 * for a folder, by escaped path prefix. Scans send a broadcast per file; scanFolder walks the tree
 * and, for an empty folder, creates a placeholder file and scans it with MediaScannerConnection.
 * ScanCompletedCleaner later deletes that placeholder, and the static pendingScans count and
 * context are shared with it.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaScannerHelper {

	/**
	 * Number of placeholder scans started and not yet completed; ScanCompletedCleaner decrements
	 * it and clears context at zero.
	 */
	static int pendingScans = 0;

	static Context context;

	public static void deleteFromMediaStore(Context context, File file) {
		// Below API 11 nothing is deleted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				context.getContentResolver().delete(
						Uri.parse("content://" + "media" + "/external/file"),
						"_data=?", new String[] { file.getAbsolutePath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void deleteFolderFromMediaStore(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				context.getContentResolver().delete(
						Uri.parse("content://" + "media" + "/external/file"),
						"_data LIKE ? ESCAPE '\\'",
						new String[] { file.getAbsolutePath().replace("\\", "\\\\")
								.replace("%", "\\%").replace("_", "\\_") + "/%" });
				// The prefix match excludes the folder's own row, so that row is deleted
				// separately.
				deleteFromMediaStore(context, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void scanFile(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(file)));
	}

	@SuppressWarnings("deprecation")
	public static void scanFolder(Context context, File path) {
		// Stored for ScanCompletedCleaner, which needs a context after this method returns.
		MediaScannerHelper.context = context;
		File[] files = path.listFiles();
		// A path that can't be listed has nothing to scan.
		if (files == null)
			return;
		List<File> scanList = new ArrayList<File>(Arrays.asList(files));
		if (!scanList.isEmpty()) {
			for (int i = 0; i < scanList.size(); i++) {
				File file = scanList.get(i);
				if (file.isDirectory())
					scanFolder(context, file);
				else
					scanFile(context, file);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 8) {
			// Use new file scanner on 2.2 (Froyo)
			File dummy = new File(path, "dummy.tmp");
			try {
				dummy.createNewFile();
				// Counted before the scan starts so that the completion callback's decrement
				// balances it.
				pendingScans++;
				MediaScannerConnection.scanFile(context, new String[] { dummy
						.getAbsolutePath() }, null, new ScanCompletedCleaner());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
