/*
 * Gives tap feedback and then cancels the photo error dialog; no other action is taken on OK.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class PhotoErrorOkListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	PhotoErrorOkListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		dialog.cancel();
	}
}
