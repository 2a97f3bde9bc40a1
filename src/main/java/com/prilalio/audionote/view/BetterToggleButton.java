/*
 * A toggle button that can show a drawable, given by the drawableCenter attribute, as its only
 * label in both checked states. The constructor reads the drawable from the XML attributes, and
 * onFinishInflate puts it in an ImageSpan covering one placeholder character. That span is used as
 * the text, textOn and textOff, so toggling keeps the image.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.prilalio.audionote.lite.R;

public class BetterToggleButton extends ToggleButton {
	Drawable centerDrawable;

	public BetterToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Loops over only the attributes actually set in XML; the TypedArray must be recycled once
		// read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawableCenter, 0, 0);
		final int N = a.getIndexCount();
		for(int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch(attr) {
			case R.styleable.DrawableCenter_drawableCenter:
				centerDrawable = a.getDrawable(attr);
				break;
			}
		}
		a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		if(centerDrawable != null) {
			// ImageSpan draws the drawable at its bounds, which start at zero size, so the
			// intrinsic size is set first.
			centerDrawable.setBounds(0, 0, centerDrawable.getIntrinsicWidth(), centerDrawable.getIntrinsicHeight());
			ImageSpan icon = new ImageSpan(centerDrawable);
			// The single character only gives the span something to cover; the image is drawn in
			// its place.
			SpannableString span = new SpannableString("X");
			span.setSpan(icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(span);
			// ToggleButton replaces its text with textOn or textOff on each check change, so both
			// must carry the span too.
			setTextOn(span);
			setTextOff(span);
			setSelected(true);
		}
		super.onFinishInflate();
	}
	
}
