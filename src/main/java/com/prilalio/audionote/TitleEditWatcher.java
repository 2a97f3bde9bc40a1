/*
 * Attaches itself to an EditText as text watcher and editor-action listener, and copies every edit
 * into NoteManager.note's title while marking the note modified. Text longer than 20 characters is
 * cut back, and that setText re-enters afterTextChanged with the shorter text, which is then
 * stored. The suppressed flag lets callers set text programmatically without touching the note; it
 * stays true until the constructor finishes attaching.
 */
package com.prilalio.audionote;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public class TitleEditWatcher implements TextWatcher, TextView.OnEditorActionListener {

	EditText editText;

	boolean suppressed = true;

	public TitleEditWatcher(EditText editText) {
		this.editText = editText;
		this.editText.addTextChangedListener(this);
		this.editText.setOnEditorActionListener(this);
		this.editText.setEllipsize(TextUtils.TruncateAt.START);
		suppressed = false;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	@Override
	public void afterTextChanged(Editable spannable) {
		if (!suppressed) {
			if (spannable.length() > 20) {
				int selection = Selection.getSelectionStart(spannable);
				editText.setText(spannable.subSequence(0, 20));
				// The caret is clamped to the new length, e.g. a caret at 21 moves to 20.
				editText.setSelection(Math.min(selection, editText.length()));
			} else {
				NoteManager.note.title = spannable.toString();
				NoteManager.note.markModified();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void finalize() {
		editText.removeTextChangedListener(this);
		editText.setOnEditorActionListener(null);

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Key events are consumed, while IME actions, which arrive with a null event, get default
		// handling.
		return event != null;

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
