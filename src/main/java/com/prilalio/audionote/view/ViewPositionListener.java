/*
 * Callback that reports a new integer position for a given view.
 */
package com.prilalio.audionote.view;

import android.view.View;

public interface ViewPositionListener {
	public void onPositionChanged(View view, int position);
}
