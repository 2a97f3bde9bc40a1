/*
 * Receives an update message and moves its handling onto the activity's UI thread, whatever thread
 * reports it.
 */
package com.prilalio.audionote;

class UpdateNoticeListener implements UpdateListener {
	final NoteActivity activity;
	
	UpdateNoticeListener(NoteActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onUpdateReceived(String message) {
		activity.runOnUiThread(new UpdateNoticeTask(this, message));
	}
}
