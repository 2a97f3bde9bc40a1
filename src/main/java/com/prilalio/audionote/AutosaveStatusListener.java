package com.prilalio.audionote;

class AutosaveStatusListener implements UpdateListener {
	final NoteActivity activity;
	
	AutosaveStatusListener(NoteActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onUpdateReceived(String message) {
		activity.runOnUiThread(new AutosaveStatusTask(this, message));
	}
}
