package com.prilalio.audionote;

/**
 * Receives a text value through onTextReceived.
 */
public interface TextListener {

	void onTextReceived(String text);

}
