/*
 * Finishes the license check activity on a dialog button press, whichever button was pressed.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class LicenseFinishListener implements DialogInterface.OnClickListener {
	final LicenseCheckActivity activity;
	LicenseFinishListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
