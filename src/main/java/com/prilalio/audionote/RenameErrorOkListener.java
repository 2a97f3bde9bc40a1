/*
 * A click plays only the shared tap feedback held by dialogs; the dialog and the button pressed
 * are not used.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class RenameErrorOkListener implements DialogInterface.OnClickListener {
    final AppDialogs          dialogs;

    RenameErrorOkListener(AppDialogs dialogs) {
        super();
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogs.performTapFeedback();
    }
}
