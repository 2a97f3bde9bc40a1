/*
 * An EditText that can serve as a collapsible action view in the support action bar. Both
 * constructors set an empty label and write an info log line, and expanding or collapsing shows a
 * short toast naming the callback.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

public class CollapsibleEditText extends EditText implements android.support.v7.view.CollapsibleActionView {
	private String label;
	
	public CollapsibleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = "";
		Log.i("ActionBar", "1");
	}

	public CollapsibleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		label = "";
		Log.i("ActionBar", "2");
	}

	@Override
	public void onActionViewExpanded() {
		// Only the toast happens here; focus and keyboard are left unchanged on expand and on
		// collapse.
		Toast.makeText(getContext(), "onActionViewExpanded", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActionViewCollapsed() {
		Toast.makeText(getContext(), "onActionViewCollapsed", Toast.LENGTH_SHORT).show();
	}
	
}
