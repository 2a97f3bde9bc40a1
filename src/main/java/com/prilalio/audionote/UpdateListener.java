/*
 * Callback receiving the notice text fetched by an update check.
 */
package com.prilalio.audionote;

public interface UpdateListener {

	void onUpdateReceived(String response);

}
