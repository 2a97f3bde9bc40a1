/*
 * Callback fired when an EditableImageView is moved, resized, locked or deleted.
 */
package com.prilalio.audionote.view;

public interface OnPhotoChangedListener {
	public void onPhotoChanged(EditableImageView v);
}
