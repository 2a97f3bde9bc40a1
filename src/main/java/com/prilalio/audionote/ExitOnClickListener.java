/*
 * Dialog button handler that ends the whole process with exit status one on any click.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener {
	final AppDialogs dialogs;
	
	ExitOnClickListener(AppDialogs dialogs) {
		super();
		this.dialogs = dialogs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(1);
	}
}
