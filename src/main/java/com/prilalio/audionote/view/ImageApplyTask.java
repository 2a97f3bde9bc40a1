/*
 * Runs on the UI thread once reloadImage posts it; under the view's monitor it shows the decoded
 * bitmap, or a translucent black background for the placeholder, then clears displayedBitmap so
 * later loads proceed.
 */
package com.prilalio.audionote.view;

import android.graphics.Color;

class ImageApplyTask implements Runnable {
	final EditableImageView photo;
	ImageApplyTask(EditableImageView photo) {
		this.photo = photo;
	}

	public void run() {
		synchronized(photo) {
			if (photo.displayedBitmap != null) {
				if (photo.displayedBitmap == EditableImageView.PLACEHOLDER) {
					photo.imageView.setBackgroundColor(Color.argb(128, 0, 0, 0));
					photo.imageView.setImageBitmap(null);
				}else {
					photo.imageView.setBackgroundColor(0);
					photo.imageView.setImageBitmap(photo.displayedBitmap);
				}
			}
			photo.displayedBitmap = null;
		}
	};
}
