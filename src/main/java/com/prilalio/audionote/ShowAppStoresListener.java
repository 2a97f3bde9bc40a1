/*
 * After tap feedback, asks the host activity to show the dialog with id 4097.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class ShowAppStoresListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	ShowAppStoresListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		host.activity.showDialog(4097);
	}
}
