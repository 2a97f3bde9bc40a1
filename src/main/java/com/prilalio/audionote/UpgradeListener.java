/*
 * After tap feedback, uses the Amazon upgrade path when the activity's component name contains
 * "Amazon", and the Android path otherwise.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class UpgradeListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	UpgradeListener(AppDialogs host) {
		this.host = host;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		if (host.activity.getComponentName().toString().contains("Amazon"))
			host.upgradeAmazon();
		else
			host.upgradeAndroid();
	}
}
