package com.prilalio.audionote;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {
    final AppDialogs          dialogs;

    CancelOnClickListener(AppDialogs dialogs) {
        super();
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogs.performTapFeedback();
    }
}
