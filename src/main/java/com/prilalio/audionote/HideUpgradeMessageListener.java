/*
 * Writes the checkbox state under "hideUpgradeMessage" in the given SharedPreferences on every
 * toggle.
 */
package com.prilalio.audionote;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class HideUpgradeMessageListener implements CompoundButton.OnCheckedChangeListener {

	private final SharedPreferences preferences;

	final AppDialogs host;

	HideUpgradeMessageListener(AppDialogs host,
			SharedPreferences preferences) {
		this.host = host;
		this.preferences = preferences;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit writes synchronously, so the value is stored before the callback returns.
		preferences.edit().putBoolean("hideUpgradeMessage", isChecked).commit();
	}
}
