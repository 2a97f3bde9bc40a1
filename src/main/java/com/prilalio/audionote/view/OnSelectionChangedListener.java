/*
 * Selection callback: items added, items removed, or everything cleared.
 */
package com.prilalio.audionote.view;

import java.util.List;

public interface OnSelectionChangedListener {
	void onAdd(List s);
	void onRemove(List s);
	void onClear();
}
