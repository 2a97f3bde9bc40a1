package com.prilalio.audionote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

class AutosaveStatusTask implements Runnable {
	final AutosaveStatusListener listener;
	private final String message;
	
	AutosaveStatusTask(AutosaveStatusListener listener, String message) {
		this.listener = listener;
		this.message = message;
	}
	
	@Override
	public void run() {
		SharedPreferences.Editor e = listener.activity.getSharedPreferences("NotePrefs", Context.MODE_PRIVATE).edit();
		e.putLong("lastShown", new Date().getTime());
		e.commit();
		
		Bundle args = new Bundle();
		
		args.putString("message", message);
		
		listener.activity.runOnUiThread(new AutosaveDialogTask(this, args));
	}
}
