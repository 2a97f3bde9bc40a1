/*
 * Completion callback for the placeholder scans in MediaScannerHelper. It deletes the placeholder
 * file, broadcasts a scan of that path so the media store drops it, decrements pendingScans, and
 * releases the shared context once no scans remain. Exceptions are printed.
 */
package com.prilalio.audionote;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class ScanCompletedCleaner implements MediaScannerConnection.OnScanCompletedListener {

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			// Remove the dummy file and rescan its path
			File dummy = new File(path);
			dummy.delete();
			MediaScannerHelper.scanFile(MediaScannerHelper.context, dummy);
			MediaScannerHelper.pendingScans--;
			if (MediaScannerHelper.pendingScans == 0)
				MediaScannerHelper.context = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
