/*
 * Finishes the license check activity when any button of its dialog is pressed, whichever one.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class LicenseFinishClickListener implements DialogInterface.OnClickListener {
	final LicenseCheckActivity activity;
	LicenseFinishClickListener(LicenseCheckActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
