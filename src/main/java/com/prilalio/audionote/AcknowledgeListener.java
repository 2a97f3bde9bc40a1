/*
 * Gives tap feedback through AppDialogs and does nothing else, so closing is left to the dialog
 * itself.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class AcknowledgeListener implements DialogInterface.OnClickListener {

	final AppDialogs host;

	AcknowledgeListener(AppDialogs host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.performTapFeedback();
	}
}
