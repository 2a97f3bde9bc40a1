/*
 * Hides the license check activity's indeterminate progress indicator when run.
 */
package com.prilalio.audionote;

class LicenseProgressHider implements Runnable {
	final LicenseCheckActivity activity;
	LicenseProgressHider(LicenseCheckActivity activity) {
		this.activity = activity;
	}
	public void run() {
		activity.setProgressBarIndeterminateVisibility(false);
	}
}
