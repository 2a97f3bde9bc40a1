package com.prilalio.audionote;

/**
 * Reports a change to a flagged state as a boolean.
 */
public interface FlagListener {

	void onFlagChanged(boolean flagged);

}
