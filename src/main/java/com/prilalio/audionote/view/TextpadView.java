/*
 * Table layout with a white background that binds the note text, title and time code views by id
 * once inflation finishes. It also takes the NotepadController singleton and stores the display
 * density along with its reciprocal.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.prilalio.audionote.NotepadController;
import com.prilalio.audionote.lite.R;

import java.util.ArrayList;

public class TextpadView extends TableLayout {
	EditText noteText;
	EditText title;
	TextView timeCodes;
	
	NotepadController manager;
	
	float density;
	float inverseDensity;
	
	public TextpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		density = context.getResources().getDisplayMetrics().density;
		// The reciprocal converts pixels to dp by multiplication; at density 2 it is 0.5.
		inverseDensity = 1 / density;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		manager = NotepadController.getInstance();
		noteText = (EditText) findViewById(R.id.noteText);
		title = (EditText) findViewById(R.id.title);
		timeCodes = (TextView) findViewById(R.id.timeCodes);
		
		ArrayList<View> focusables = new ArrayList<View>();
		focusables.add(noteText);
		addTouchables(focusables);
	}
	
}
