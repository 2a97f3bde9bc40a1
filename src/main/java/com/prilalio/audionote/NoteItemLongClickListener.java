/*
 * Long-pressing a note starts the selection action mode unless selection is already active.
 */
package com.prilalio.audionote;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;

class NoteItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final NoteListFragment fragment;

    NoteItemLongClickListener(NoteListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!this.fragment.selectionMode) {
            this.fragment.actionMode = ((ActionBarActivity)this.fragment.getActivity()).startSupportActionMode(new NoteActionModeCallback(this.fragment));
        }
        // Returning false leaves the long press unconsumed, so other handlers may still act on it.
        return false;
    }
}
