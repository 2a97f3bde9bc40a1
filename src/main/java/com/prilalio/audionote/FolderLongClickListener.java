/*
 * Starts folder edit mode on a long press over a folder row, reading the folder name from the
 * fragment's cursor at that position. While editing is already active it returns false and leaves
 * the press unconsumed.
 */
package com.prilalio.audionote;

import android.view.View;
import android.widget.AdapterView;

class FolderLongClickListener implements AdapterView.OnItemLongClickListener {
	final FolderListFragment fragment;
	FolderLongClickListener(FolderListFragment fragment) {
		this.fragment = fragment;
	}
	public boolean onItemLongClick(AdapterView av, View v, int position, long id) {
		boolean retVal = false;
		if (!fragment.isEditing) {
			fragment.cursor.moveToPosition(position);
			String folder = fragment.cursor.getString(fragment.cursor.getColumnIndex("folder"));
			fragment.startEdit(folder, false, v, position, id);
			retVal = true;
		}
		return retVal;
	}
}
