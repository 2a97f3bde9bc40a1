/*
 * A ScrollView that notifies weakly held OnScrollListeners after every scroll change and every
 * layout. It can stop intercepting touches so its children receive them. It also ignores scrollTo
 * calls made while its own layout is running.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BetterScrollView extends ScrollView {
	private boolean inLayout = false;
	private boolean interceptTouches = true;
	/**
	 * Reapplied after layout only when above 0, so at its initial -1 nothing is reapplied.
	 */
	private int pendingScroll = -1;
	/**
	 * Holds WeakReference entries to OnScrollListener; cleared references are skipped when
	 * notifying but are not removed.
	 */
	List listeners;
	
	public BetterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listeners = new ArrayList(5);
	}

	private void notifyListeners() {
		for(Iterator iter = listeners.iterator(); iter.hasNext();) {
			WeakReference ref = (WeakReference) iter.next();
			if(ref.get() != null) {
				((OnScrollListener)ref.get()).onScroll(this);
			}
		}
	}
	
	public void addListener(OnScrollListener listener) {
		listeners.add(new WeakReference(listener));
	}
	
	public void setInterceptTouches(boolean intercept) {
		interceptTouches = intercept;
	}
	
	public void removeListener(OnScrollListener listener) {
		for(Iterator iter = listeners.iterator(); iter.hasNext();) {
			WeakReference ref = (WeakReference) iter.next();
			// Matches by identity and removes every entry for that listener.
			if(ref.get() == listener) iter.remove();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The superclass still sees every event, so its drag tracking stays current even when
		// interception is turned off.
		boolean intercepted = super.onInterceptTouchEvent(ev);
		return interceptTouches ? intercepted : false;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The flag surrounds super.onLayout so that scrolls ScrollView makes during layout are
		// dropped by scrollTo.
		inLayout = true;
		super.onLayout(changed, l, t, r, b);
		inLayout = false;
		if(pendingScroll > 0) scrollTo(0, pendingScroll);
		// Listeners hear about every layout even when the scroll offset did not change.
		notifyListeners();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyListeners();
	}
	
	
	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
	}
	
	@Override
	public void scrollTo(int l, int t) {
		// scroll requests made during layout are ignored
		if(!inLayout) {
			super.scrollTo(l, t);
		}
	}
}
