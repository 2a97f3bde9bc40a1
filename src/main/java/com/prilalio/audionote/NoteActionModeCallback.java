/*
 * Runs the note list's multi-select action mode. Creating it inflates the edit menu and starts
 * selection on the fragment. Destroying it ends selection only if the fragment still points at
 * this mode. Move swaps in a folder-select action mode and delete opens a dialog; both need at
 * least one checked note and otherwise show a toast.
 */
package com.prilalio.audionote;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.prilalio.audionote.lite.R;

class NoteActionModeCallback implements ActionMode.Callback {
    final NoteListFragment fragment;

    NoteActionModeCallback(NoteListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Move replaces actionMode with the folder mode, so if this mode is destroyed later, the
        // mismatch keeps selection going.
        if (this.fragment.actionMode == mode) {
            this.fragment.endSelection();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu needs no update.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        this.fragment.getActivity().getMenuInflater().inflate(R.menu.notelist_edit_options, menu);
        NoteListFragmentActivity.scaleMenuIcons(this.fragment.getActivity(), menu);
        this.fragment.startSelection();
        // The title starts at zero because selection has just begun.
        mode.setTitle("0 Notes Selected");
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        AppDialogs dialogs = new AppDialogs(this.fragment.getActivity(), this.fragment.getListView());
        // Tap feedback is given for every item, including ones this mode does not handle.
        dialogs.performTapFeedback();
        switch (item.getItemId()) {
            case R.id.move:
                if (this.fragment.getListView().getCheckItemIds().length > 0) {
                    // Clearing actionMode first means that, if this mode is destroyed while the
                    // new one starts, onDestroyActionMode sees a mismatch and leaves selection
                    // intact.
                    this.fragment.actionMode = null;
                        this.fragment.actionMode = ((ActionBarActivity)this.fragment.getActivity()).startSupportActionMode(new FolderSelectCallback(this.fragment));
                }
                else {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.no_notes_selected), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.delete:
                if (this.fragment.getListView().getCheckItemIds().length > 0) {
                    this.fragment.getActivity().showDialog(258);
                }
                else {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.no_notes_selected), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        // Items not handled here return false.
        return false;
    }
}
