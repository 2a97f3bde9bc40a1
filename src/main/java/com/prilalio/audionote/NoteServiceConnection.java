/*
 * Keeps the note activity's mediaService field in step with the binding: it is set from the binder
 * on connect and cleared, with serviceBound, on disconnect.
 */
package com.prilalio.audionote;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class NoteServiceConnection implements ServiceConnection {
	final NoteActivity activity;

	NoteServiceConnection(NoteActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// The cast requires the service to return a MediaServiceBinder.
		activity.mediaService = ((MediaServiceBinder)binder).getService();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.mediaService = null;
		activity.serviceBound = false;
	}
}
