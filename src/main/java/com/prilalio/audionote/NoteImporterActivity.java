/*
 * All work happens in onCreate: a successful import finishes this activity at once, while any
 * failure leaves it open under a dialog that cannot be cancelled.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prilalio.audionote.lite.R;

import java.io.InputStream;

/**
 * Opens a .audionote file handed over by another app: copies it into the notes folder and opens it
 * on the note screen.
 */
public class NoteImporterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Uri uri = getIntent().getData();
			InputStream in = getContentResolver().openInputStream(uri);
			String filename;
			try {
				// The stream is closed in finally, so it is closed even when the import throws.
				filename = NoteManager.importNoteFile(in, uri.getLastPathSegment());
			} finally {
				in.close();
			}
			Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// CLEAR_TOP brings an already running launch activity to the top instead of stacking a
			// second copy.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The extra carries the file name that importNoteFile returned.
			open.putExtra("com.prilalio.audionote.open", filename);
			startActivity(open);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.error_open)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this)).show();
		}
	}
}
