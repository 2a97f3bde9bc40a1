/*
 * Puts the note screen's palm guard, photo spinner and scroll position back in place when run.
 */
package com.prilalio.audionote;

import com.prilalio.audionote.view.ImageSpinnerAdapter;
import com.prilalio.util.ScreenMetrics;

class RestoreLayoutTask implements Runnable {
	final NoteActivity activity;
	
	RestoreLayoutTask(NoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			// The tablet notepad is used only on a large screen in portrait; otherwise the palm
			// guard is collapsed and not resized.
			boolean useTabletNotepad = ScreenMetrics.isLargeScreen() &&
									   !activity.isLandscape;
			
			NotepadController.getInstance().collapsePalmGuard(!useTabletNotepad);
			if (useTabletNotepad) NotepadController.getInstance().resizePalmGuard(activity.palmGuardHeight);
			
			((ImageSpinnerAdapter)activity.spinner.getAdapter()).notifyDataSetChanged();
			activity.scroller.scrollTo(0, ScreenMetrics.toPixels(0, activity.scrollOffset).y);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
