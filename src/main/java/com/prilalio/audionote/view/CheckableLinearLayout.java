/*
 * A LinearLayout that implements Checkable so a multiple-choice ListView can mark a row. It shows
 * the checked state through the activated state on API 11 and above, and through a dark gray
 * background below that.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked = false;

	public CheckableLinearLayout(Context context) {
		super(context);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Reapplies a stored checked state when attached or inflated; an unchecked state needs no
		// work.
		if(checked) setChecked(checked);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(checked) setChecked(checked);
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			// Activated lets state-list drawables in the row's layout draw the highlight.
			setActivated(this.checked);
		} else {
			// Opaque dark gray when checked; unchecked uses a fully transparent background.
			int highlightColor = 0xFF444444;
			setBackgroundColor(this.checked ? highlightColor : 0x00000000);
		}
	}
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
