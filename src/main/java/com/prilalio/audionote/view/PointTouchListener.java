/*
 * Callback that reports a touched point together with its source view.
 */
package com.prilalio.audionote.view;

import android.graphics.Point;
import android.view.View;

public interface PointTouchListener {
	void onPointTouched(View v, Point p);
}
