/*
 * Shows the note options popup. Each chosen item is forwarded to the menu activity's
 * onOptionsItemSelected, which is held through a weak reference.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.prilalio.audionote.lite.R;

import java.lang.ref.WeakReference;

class NoteMenuPresenter implements PopupMenu.OnMenuItemClickListener {

    final NoteActivity activity;
    WeakReference activityRef;

    NoteMenuPresenter(NoteActivity activity, Activity menuActivity) {
        super();
        this.activity = activity;
        this.activityRef = new WeakReference(menuActivity);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reports an item as handled only if the activity is still reachable and accepts it; once
        // the activity has been collected, clicks are dropped.
        return this.activityRef != null &&
                this.activityRef.get() != null &&
                ((Activity)this.activityRef.get()).onOptionsItemSelected(item);
    }

    /**
     * Display the note options menu.
     * @param view The view to serve as the menu's anchor
     */
    public void showMenu(View view) {
        PopupMenu popupMenu = new PopupMenu((Context)this.activityRef.get(), view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.note_menu, popupMenu.getMenu());
        // The upgrade item is visible only when NoteActivity.isLite is set.
        popupMenu.getMenu().findItem(R.id.upgrade).setVisible(NoteActivity.isLite);
        popupMenu.show();
    }

}
