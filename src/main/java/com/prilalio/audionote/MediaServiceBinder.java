/*
 * Binder handed to bound clients so they can reach the MediaService instance directly.
 */
package com.prilalio.audionote;

import android.os.Binder;

public class MediaServiceBinder extends Binder {
	final MediaService service;
	
	public MediaServiceBinder(MediaService service) {
		this.service = service;
	}
	
	MediaService getService() {
		return service;
	}
}
