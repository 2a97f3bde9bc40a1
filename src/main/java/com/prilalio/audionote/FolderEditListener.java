/*
 * Callback through which folder editing reports the current folder and turns list selection mode
 * on or off.
 */
package com.prilalio.audionote;

public interface FolderEditListener {
	public void setCurrentFolder(String folder);
	public void setSelectionMode(boolean isOn);
}
