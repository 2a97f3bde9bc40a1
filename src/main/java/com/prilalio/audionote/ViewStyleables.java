package com.prilalio.audionote;

import com.prilalio.audionote.lite.R;

/** Attribute sets of the app's own views. */
public class ViewStyleables {
	/** One reference attribute: the drawable shown in the middle of a BetterToggleButton. */
	public static final int[] DrawableCenter = R.styleable.DrawableCenter;
}
