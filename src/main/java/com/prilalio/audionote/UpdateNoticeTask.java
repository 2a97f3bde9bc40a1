package com.prilalio.audionote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

/**
 * On the UI thread, stores when the notice was shown and packs the message for the dialog task.
 */
class UpdateNoticeTask implements Runnable {
	final UpdateNoticeListener listener;
	private final String message;
	
	UpdateNoticeTask(UpdateNoticeListener listener, String message) {
		this.listener = listener;
		this.message = message;
	}
	
	@Override
	public void run() {
		SharedPreferences.Editor e = listener.activity.getSharedPreferences("NotePrefs", Context.MODE_PRIVATE).edit();
		e.putLong("lastShown", new Date().getTime());
		// commit writes the time synchronously, before the dialog is queued.
		e.commit();
		
		Bundle args = new Bundle();
		
		args.putString("message", message);
		
		// Already on the UI thread, runOnUiThread runs the dialog task at once, within this run.
		listener.activity.runOnUiThread(new UpdateNoticeDialogTask(this, args));
	}
}
