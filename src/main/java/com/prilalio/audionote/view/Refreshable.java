/*
 * Single-method contract: implementers provide a no-argument refresh operation.
 */
package com.prilalio.audionote.view;

public interface Refreshable {
	void refresh();
}
