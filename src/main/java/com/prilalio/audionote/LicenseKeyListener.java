/*
 * On any key event from the dialog, down or up, logs and finishes the license check activity,
 * consuming the key.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class LicenseKeyListener implements DialogInterface.OnKeyListener {
	final LicenseCheckActivity activity;
	LicenseKeyListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		Log.i("License", "Key Listener");
		activity.finish();
		return true;
	}
}
