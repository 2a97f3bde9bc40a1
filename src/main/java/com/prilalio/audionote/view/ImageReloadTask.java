/*
 * Thread body that calls reloadImage on its view, off the UI thread.
 */
package com.prilalio.audionote.view;

class ImageReloadTask implements  Runnable {
	final EditableImageView photo;
	ImageReloadTask(EditableImageView p) {
		photo = p;
	}

	public void run() {
		photo.reloadImage();
	};
}
