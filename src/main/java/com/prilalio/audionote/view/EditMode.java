/*
 * Defines three constants, DRAW, SELECT and ERASE, for choosing an edit mode.
 */
package com.prilalio.audionote.view;

public enum EditMode {
	DRAW, SELECT, ERASE
}
