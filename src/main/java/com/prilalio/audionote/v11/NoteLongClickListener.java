/*
 * Starts the list activity's action mode on a long press of a row, with the activity itself as the
 * mode's callback, unless editing is already on; returning false then leaves the press unconsumed.
 */
package com.prilalio.audionote.v11;

import android.view.View;
import android.widget.AdapterView;


class NoteLongClickListener implements AdapterView.OnItemLongClickListener {
	final NotesListActivity activity;
	
	NoteLongClickListener(NotesListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(activity.editing) {
			return false;
		} else {
			activity.startActionMode(activity);
			return true;
		}
	}

}
