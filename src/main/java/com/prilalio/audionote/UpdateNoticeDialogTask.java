/*
 * Shows the update notice, dialog 8192, on the activity of the listener that received it, passing
 * the message bundle when the platform allows.
 */
package com.prilalio.audionote;

import android.os.Build;
import android.os.Bundle;

class UpdateNoticeDialogTask implements Runnable {
	final UpdateNoticeTask task;
	private final Bundle args;
	
	UpdateNoticeDialogTask(UpdateNoticeTask task, Bundle args) {
		this.task = task;
		this.args = args;
	}
	
	@Override
	public void run() {
		try {
			// showDialog with a Bundle exists only from API 8 (Froyo); older systems get the
			// dialog without the message arguments.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				task.listener.activity.showDialog(8192, args);
			}
			else {
				task.listener.activity.showDialog(8192);
			}
		}
		catch (Exception e) {
			// Any exception is printed and dropped, so a failed dialog never interrupts the UI
			// thread.
			e.printStackTrace();
		}
	}
}
