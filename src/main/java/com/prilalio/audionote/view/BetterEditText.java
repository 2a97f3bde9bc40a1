/*
 * An EditText that grows with its text and passes its scroll requests to a listener instead of
 * scrolling itself. onTextChanged raises the minimum height and the layout height to line height
 * times line count, and asks to scroll by any increase. The scrollTo and scrollBy overrides never
 * call the superclass; they forward the target y to the ViewPositionListener held weakly in
 * listenerRef, if one is set. Pressing down or right with the caret at the very end appends a
 * newline and moves the caret after it.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class BetterEditText extends EditText {
	/**
	 * Held weakly so this view does not keep the listener alive; its referent is cast to
	 * ViewPositionListener in scrollTo, and null means no forwarding.
	 */
	public WeakReference listenerRef;
	
	public BetterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onFocusChanged(boolean focusGained, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focusGained, direction, previouslyFocusedRect);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int selstart = getSelectionStart();
		// Applies only with no selected range and the caret after the last character; e.g. text
		// "ab" with caret 2 becomes "ab\n" with caret 3.
		if(selstart == getSelectionEnd() && selstart == getText().length()) {
			if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				append("\n");
				setSelection(selstart + 1, selstart + 1);
				return true;
			} 
		}
		return super.onKeyDown(keyCode,  event);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onPreDraw() {
		return super.onPreDraw();
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Set minimum height, but not maximum height.
		int lineheight = getLineHeight();
		int lines = getLineCount();
		setMinimumHeight(lineheight * lines);
		
		// Adjust view height and scroll to new bottom
		ViewGroup.LayoutParams params = getLayoutParams();
		if(params != null) {
			int height = params.height;
			// With line height 20 and 5 lines, a height of 80 becomes 100 and the scroll request
			// is scrollY + 20; a wrap_content height (-2) becomes a fixed 100 and the request is
			// scrollY + 102.
			params.height = Math.max(params.height, lineheight * lines);
			if(params.height != height) scrollTo(0, getScrollY() + params.height - height);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	public void scrollBy(int x, int y) {
		// Routed through scrollTo so relative scrolls also reach the listener.
		scrollTo(getScrollX() + x, getScrollY() + y);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Only y is forwarded; x is dropped.
		if(listenerRef != null && listenerRef.get() != null) {
			((ViewPositionListener)listenerRef.get()).onPositionChanged(this, y);
		}
	}
}
