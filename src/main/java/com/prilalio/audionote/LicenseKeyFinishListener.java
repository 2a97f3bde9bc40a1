/*
 * Logs, then finishes the license check activity on any key event from its dialog, down or up, and
 * consumes the key.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class LicenseKeyFinishListener implements DialogInterface.OnKeyListener {
	final LicenseCheckActivity activity;
	LicenseKeyFinishListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		Log.i("License", "Key Listener");
		activity.finish();
		return true;
	}
}
