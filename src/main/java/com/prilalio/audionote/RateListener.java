/*
 * Gives tap feedback and then opens the rating page through AppDialogs, without cancelling the
 * dialog here.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class RateListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	RateListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
		host.openRatingPage();
	}
}
