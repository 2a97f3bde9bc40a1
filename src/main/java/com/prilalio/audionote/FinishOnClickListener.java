/*
 * Dialog button handler that closes the importer activity it was built with, whichever button was
 * pressed.
 */
package com.prilalio.audionote;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final NoteImporterActivity activity;

    FinishOnClickListener(NoteImporterActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
