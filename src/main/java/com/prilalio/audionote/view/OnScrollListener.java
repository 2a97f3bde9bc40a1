/*
 * Single-method callback that receives the ScrollView a scroll concerns.
 */
package com.prilalio.audionote.view;

import android.widget.ScrollView;

public interface OnScrollListener {
	public void onScroll(ScrollView scrollView);
}
