package com.prilalio.audionote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.prilalio.audionote.bookmarks.Bookmark;
import com.prilalio.audionote.bookmarks.Note;
import com.prilalio.audionote.bookmarks.StrokeGroup;
import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.view.BetterEditText;
import com.prilalio.audionote.view.BetterScrollView;
import com.prilalio.audionote.view.EditMode;
import com.prilalio.audionote.view.InkCanvas;
import com.prilalio.audionote.view.NotepadView;
import com.prilalio.audionote.view.OnScrollListener;
import com.prilalio.audionote.view.OnSelectionChangedListener;
import com.prilalio.audionote.view.PhotoCanvas;
import com.prilalio.audionote.view.PointTouchListener;
import com.prilalio.audionote.view.Refreshable;
import com.prilalio.audionote.view.ViewPositionListener;
import com.prilalio.util.GeometryUtils;
import com.prilalio.util.ScreenMetrics;
import com.prilalio.util.SectionTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Manages interaction between different UI components of the notepad and the model.
 *
 * A single shared instance is obtained through getInstance().
 */
public class NotepadController extends GestureDetector.SimpleOnGestureListener implements
	 TextWatcher,GestureDetector.OnGestureListener,View.OnTouchListener,ViewPositionListener,PointTouchListener, OnScrollListener, OnSelectionChangedListener,Refreshable  {
	static NotepadController instance = null;
	
	TitleEditWatcher titleGuard;
	EditText titleText;
	View textRow;
	BetterEditText noteText;
    TextView timecodeText;
	PhotoCanvas photoCanvas;
	InkCanvas penCanvas;
	View touchPad;
	
	View penScrollUp, penScrollDown;
	ToggleButton penToolsPen, penToolsEraser, penToolsSelect;
	ViewGroup bodyLayout, penToolsLayout;
	ImageButton paperButton;
	
	View palmGuard;
	View palmGuardButton;
	
	BetterScrollView scrollView;
	NoteActivity activity;
	NotepadView notepadView;	// Child of scrollView
	GestureDetector gestureDetector;
	
	// Data that's preserved when NoteActivity is destroyed
	boolean pendingRestore = false;
	int savedSelection = 0;
	int savedScrollOffset = 0;
	int savedNotepadMode = 1;
	int savedScrollY = 0;
	Note savedNote = null;
	
	/**
	 * Returns -1 for a point past the end of the text or on whitespace; callers treat any negative
	 * result as no hit.
	 */
	private int characterOffsetAt(float x, float y) {
		Layout l = noteText.getLayout();
		int line = l.getLineForVertical((int)y);
		int offset = l.getOffsetForHorizontal(line, x);
		CharSequence text = l.getText();
		if(offset < 0 || offset >= noteText.length())
			return -1;	// A click off the end of the text
		if(Character.isWhitespace(text.charAt(offset)))
			return -1;	// Not a character
		return offset;
	}

	// Current mode: 0 = playback, 1 = text editing, 2 = pen, 3 = playback with word highlighting, 4 = photos
	private int notepadMode = 1;
	
	private long lastTouchTime = 0;
	
	boolean suppressChanges = false;	// text changed due to deserialization
	
	boolean touchActive = false;		// true if the user has started but not finished a gesture (ends			
										//   on ACTION_UP/ACTION_CANCEL)
	
	boolean palmPressed = false;
	int palmPointerId = -1;		// pointer ID of most recently touched pointer
								//  (-1 means no pointer)
	

    // Note highlighting
    List highlightSpans = new ArrayList();  // List of every span that was just added
    boolean timecodesDirty;
    
    Timer timer = new Timer();

    int editStartLine, editEndLine;
	
	private long scrollIntervalMs = 25;
	private long lastScrollTime = 0;
	
	Timer idleTimer = null;
	
	private int countLines(TextPaint p,String text,int width)
	{
		// Counts how many wrapped lines text takes at width, breaking at the last whitespace at or
		// before the measured break point. A word longer than the width is split at the break
		// point itself.
		int start = 0;
		int lines = 1;
		
		while(true) {
			int nc = p.breakText(text,true,width,null);
			
			if(nc >= text.length())
				break;
			
			// Back up to the nearest whitespace
			int i;
			for(i = nc;i >= 0;--i) {
				if(Character.isWhitespace(text.charAt(i)))
					break;
			}
			if(i < 0)
				i = nc;
			
			// Stops when the break falls at the end of the text, so trailing whitespace doesn't
			// count as an extra line.
			if(i + 1 >= text.length())	// Don't count an empty line at the end
				break;
			
			// Loop another time
			lines++;
			start = i + 1;
			text = text.substring(start);
		}
		
		return lines;
	}

	// Find the timecode of whatever text, stroke or photo is at the given location
	private long findTimeAt(final float x,final float y) {
		SectionTimer timer = new SectionTimer("timecodeTouched");
		Point pt = new Point((int)x,(int)y);
		long time;
		
		timer.start("text");
		// Touch coordinates include the timecode column to the left of the text, so its width is
		// subtracted before mapping to a text offset.
		time = findTextTimeAt(x - timecodeText.getWidth(),y);
		
		timer.start("pen");
		// The lookups return negative values for no hit, so each later channel is tried only if
		// earlier ones failed, in the order text, pen, photo.
		if(time < 0)
			time = penCanvas.strokeTimeAt(pt);
		
		// Photos are only checked if nothing else matched
		timer.start("photo");
		if(time < 0)
			time = photoCanvas.getPhotoIdAt(pt);
		
		return time;
	}
	
	// Find the timecode at a given location within the main text
	private long findTextTimeAt(final float x,final float y) {
		Layout l = noteText.getLayout();
		final int line = l.getLineForVertical((int)y);
		final int offset = l.getOffsetForHorizontal(line, x);
		CharSequence text = l.getText();
		
		// -1000 is the not-loaded timecode used throughout; it keeps failed lookups negative so
		// callers fall through to the other channels.
		if(offset < 0 || offset >= noteText.length() )
			return -1000;	// A click off the end of the text 
		if(Character.isWhitespace(text.charAt(offset)))
			return -1000;	// Not a character - no timecode info

		long time;
        
        // Find the length of the word they clicked
        int ws,we;
        // Walks back to the start of the word; the timecode returned is the one stored at the
        // word's first character, not the touched character.
        for(ws = offset; 
            ws > 0 && !Character.isWhitespace(text.charAt(ws - 1)); 
            --ws)
        {
            ;
        }
        for(we = offset; 
            we < text.length() - 1 && !Character.isWhitespace(text.charAt(we + 1)); 
            ++we)
        {
            ;
        }
        
        // Look up the first timecode
        time = (Long)NoteManager.note.charTimecodes.get(ws);
        
        return time;
	}
	
	private void syncViewHeights() {
		if(noteText == null) return;
		if(textRow == null) return;
		if(timecodeText== null) return;
		if(penCanvas == null) return; 
		if(touchPad == null)  return;
		if(photoCanvas == null) return;
		if(notepadView == null) return;
		if(noteText.getLayout() == null) return;
		
		int h;
	
		// Get the biggest item's height
		h = noteText.getLayout().getLineBottom(noteText.getLayout().getLineCount() - 1) + 20;
		for(View v : new View[] { textRow,noteText,timecodeText,penCanvas,touchPad,photoCanvas }) {
			h = Math.max(v.getHeight(),h);
		}
		
		// Resize every view to match
		for(View v : new View[] { textRow,noteText,timecodeText,penCanvas,touchPad,photoCanvas}) {
			v.setMinimumHeight(h);
			v.getLayoutParams().height = h;
		}
		notepadView.setMinimumHeight(h);
		notepadView.getLayoutParams().height = h;

		// Reassigning the layout params makes the parent redo its layout with the new height.
		notepadView.setLayoutParams(notepadView.getLayoutParams());
	}
	
	// If width of the note changes, rescale it so everything is consistent
	private void rescaleStrokes() {
		synchronized(NoteManager.note) {
			if(NoteManager.note.nativeWidth == ScreenMetrics.getDesignWidth())
				return;
			
			float rescaleBy = 1.0f;
            int maxX = 0;
            int codeLeft = 50;
	
			// See if we need to rescale (because we're going to rescale all the text
			//  and images)
            for(StrokeGroup stroke : (List<StrokeGroup>) NoteManager.note.strokes)
            	maxX = Math.max(maxX,stroke.getBounds().right);
            for(Bookmark image : (List<Bookmark>) NoteManager.note.images)
            	maxX = Math.max(maxX,image.rect.right);
	
			// shrunkBy == 0 means the note has not been shrunk yet; it is shrunk only when the
			// design width is at most the stored width and content extends past it. A nonzero
			// shrunkBy means an earlier shrink is undone by scaling with its reciprocal.
			if(NoteManager.note.shrunkBy == 0) {
				// Only shrink when the note came from a wider page and its content doesn't fit
				if(ScreenMetrics.getDesignWidth() <= NoteManager.note.nativeWidth && ScreenMetrics.getDesignWidth() < maxX)
					rescaleBy = (ScreenMetrics.getDesignWidth() - codeLeft) / (float)(NoteManager.note.nativeWidth - codeLeft);
			} else {
				rescaleBy = 1.0f / NoteManager.note.shrunkBy;
			}
	
			// Find out how much padding we should add to the page
			// (note that page width changes will affect the number of lines in the body text, hence
			//  the copious padding highjinks)
			TextPaint textPaint = noteText.getPaint();
			TextPaint calcPaint = new TextPaint(textPaint);
			int noteTextLeft = codeLeft;
			
			final int numpadding = NoteManager.note.nativeWidth - noteTextLeft - 17;
			final int new_numpadding = ScreenMetrics.getDesignWidth() - noteTextLeft - 17;
						
			final float lineHeight = 22;
			final float width_threshold = 18;
			
			// Converts the pixel width available for text into a character-width budget scaled by
			// text size. width_threshold is the divisor used for both the old and the new width so
			// they stay comparable.
			int ws = (int)((numpadding * calcPaint.getTextSize()) / width_threshold);
			int new_ws = (int)((new_numpadding *  calcPaint.getTextSize()) / width_threshold);
			
			// Count how many extra lines should be added as padding
			String lines[] = NoteManager.note.fulltext.split("\n");
			int line_adjust[] = new int[Math.max(1,lines.length)];
			
			int adjust = 0;
			for(int li = 0;li < lines.length;++li) {
				// Only lines whose first break point differs between the old and new wrap widths
				// can change their wrapped line count. The difference is added to this line and
				// every later one, so item shifts accumulate down the page.
				if(calcPaint.breakText(lines[li],true,ws,null) != calcPaint.breakText(lines[li],true,new_ws,null)) {
					adjust = countLines(calcPaint,lines[li],new_ws) - countLines(calcPaint,lines[li],ws);
					for(int li2 = li;li2 < lines.length;++li2) {
						line_adjust[li2] += adjust;
					}
				}
			}
						
			// Correct each stroke and bookmark by the appropriate amount
			for(StrokeGroup stroke : (List<StrokeGroup>) NoteManager.note.strokes) {
				final int stroke_top = stroke.getBounds().top;
				final int line_num = (int)(stroke_top / lineHeight);
				
				// Items below the last text line use the adjustment of the last line; Math.max(1,
				// ...) earlier guarantees the array has at least one slot.
				int line_index = Math.min(line_num,line_adjust.length - 1);
				
				// Translate, scale, translate back, so x is scaled relative to codeLeft; y only
				// moves by whole 22-unit lines from the wrap adjustment.
				stroke.translate(-codeLeft,0);
				stroke.scale(rescaleBy,1);
				stroke.translate(codeLeft,(int)(line_index >= 0 ? line_adjust[line_index] : 0) * (int)lineHeight);
			}
			
			for(Bookmark image : (List<Bookmark>) NoteManager.note.images) {
				final int image_top = image.rect.top;
				final int line_num = (int)(image_top / lineHeight);
				
				int line_index = Math.min(line_num,line_adjust.length - 1);
				
				int left = Math.round((image.rect.left - codeLeft) * rescaleBy) + codeLeft;
                int top = image.rect.top + (int)(line_index >= 0 ? line_adjust[line_index] : 0) * (int)lineHeight;
				int right = Math.round((image.rect.right - codeLeft) * rescaleBy) + codeLeft;
				int bottom = image.rect.bottom + (int)(line_index >= 0 ? line_adjust[line_index] : 0) * (int)lineHeight;
				image.rect = new Rect(left,top,right,bottom);
			}
			
			// Save the scaled data
			NoteManager.note.shrunkBy = (rescaleBy != 1.0f && ScreenMetrics.getDesignWidth() != 768)
					? rescaleBy : 0.0f;
			// Stores the current width so the early return skips rescaling until the width changes
			// again.
			NoteManager.note.nativeWidth = ScreenMetrics.getDesignWidth();
		}
	}

    // Apply highlighting to all of the spans
    private void applyHighlights() {
        // Load current highlighting information
        synchronized(NoteManager.note) {
            Editable t = noteText.getText();
            int si = 0, ei = 0;
            try {
                // Loops to ei == length to close the final highlighted run. A run of nonzero flags
                // [si, ei) gets one yellow span, and si moves past each unhighlighted character.
                for(ei = 0;ei <= t.length();++ei) {
                    // note: makes sure the last segment gets loaded
                    if(ei == t.length() || NoteManager.note.highlighting.get(ei).equals(0))
                    {
                       if(ei - si > 0) {
                            t.setSpan(new BackgroundColorSpan(Color.YELLOW), si, ei, 0);
                        }
                        si = ei + 1;
                    }
                }
            } catch(IndexOutOfBoundsException e) {
                AudioNoteApplication.postError(String.format(Locale.US, "loadHighlights: si = %d, ei = %d, t.len = %d, cN.h = %d",
                                si,ei,t.length(),NoteManager.note.highlighting.size()),
                        e);
            }
        }
    }
	
	// Update the timecodes text with info and line lengths from the page
	private void updateTimecodes() {
		 if(timecodeText == null || noteText == null) return;
		 
		 timecodesDirty = false;
		 
		 int ci = -1;
		 
		    try {
				// Pull in readers for the old timecode data
		    	synchronized(NoteManager.note) {
					List codes = NoteManager.note.charTimecodes;
					
					String fullText = NoteManager.note.fulltext;
					
					// Find the total length
					int text_len = fullText.length();
					
					Layout layout = noteText.getLayout();
			
					// Rebuild the timecode text
					StringBuffer formatted = new StringBuffer();
					
					if(layout != null) {
						int li = -1;
						
						// Cancel the idle timer
						if(idleTimer != null) {
							idleTimer.cancel();
							idleTimer = null;
						}
						
						// ci is the index of the previous newline (-1 at the start). Each pass
						// handles one logical text line, and the last line ends at text_len - 1
						// even without a trailing newline.
						while(ci < text_len - 1) {
							// Append a timecode for this line
							int eol = fullText.indexOf('\n',ci + 1);
							if(eol == -1) eol =  text_len - 1;
						
							// Don't do a timecode for a blank text line
							if(fullText.substring(ci + 1,eol + 1).trim().length() > 0) {
								long tc = (Long)codes.get(ci + 1);
								if(tc >= 0)
									formatted.append(String.format("%3d:%02d",tc / 60000,(int)tc % 60000 / 1000));
								else
									formatted.append(" --:--");
							}
							
							int vl = layout.getLineForOffset(eol);
							
							// Add extra newlines between timecodes for wrapped lines
							int newlines = vl - li;
							// One timecode per logical line, padded with enough newlines to skip
							// its wrapped visual lines, keeps each code aligned with the first row
							// of its line.
							for(int i = 0;i < newlines;++i)
								formatted.append('\n');
							
							li = vl;
							ci = eol;
						}
						
						// Replace the time code
						timecodeText.setText(formatted);
					}
		    	}
	    } catch(IndexOutOfBoundsException e) {
            AudioNoteApplication.postError(String.format(Locale.US,"updateTimecodesText: tc.len = %d, lastNewline = %d",
            		NoteManager.note.charTimecodes.size(),ci),e);
	    }
	}
	
	public static NotepadController getInstance()
	{
		if(instance == null)
			instance = new NotepadController();
		return instance;
	}

	public void switchMode(int mode) {
		if(noteText == null || noteText.getLayout() == null)
			return;
		if(titleText == null) return;
		if(textRow == null) return;
		if(timecodeText == null) return;
		if(penCanvas == null) return; 
		if(touchPad == null)  return;
		if(photoCanvas == null) return;
		if(notepadView == null) return;
		if(bodyLayout == null) return;		// Layout for body
		if(penToolsLayout == null) return;
		if(penScrollUp == null || penScrollDown == null) return;
		if(paperButton == null) return;

		// Go back to the pen tool unless staying in pen mode
		if(notepadMode != 2 || mode != 2)
			setPenMode(penToolsPen);

		
		notepadMode = mode;
		boolean playback = mode != 1;
		
		if(activity != null) {
			// Make sure the keyboard is hidden
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleText.getWindowToken(),0);
			imm.hideSoftInputFromWindow(noteText.getWindowToken(),0);
		}
		
		// Disable text input until the new mode enables it
		titleText.setCursorVisible(false);
		titleText.setEnabled(false);
		titleText.setFocusable(false);
		titleText.clearFocus();
	 	noteText.setCursorVisible(false);
		noteText.setTextColor(playback ? Color.argb(255,50,50,50) : Color.argb(255,0,0,0));
	 	noteText.setEnabled(false);
	 	noteText.setFocusable(false);
	 	noteText.clearFocus();
	 		
		syncViewHeights();
		
		((BetterScrollView)notepadView.getParent()).setInterceptTouches(true);	// Default is to keep
																			//  events enabled
		penCanvas.setEnabled(false);
		penCanvas.setFocusable(false);
		
		photoCanvas.setEditable(false);

		// Child order sets z-order: the last view added is on top and receives touches first. Each
		// mode adds the layer it edits last; the playback modes put touchPad on top so taps reach
		// the gesture detector.
		bodyLayout.removeAllViews();
		activity.findViewById(R.id.penControls).setVisibility(View.GONE);
	
		penCanvas.setPlaybackActive(false);
		photoCanvas.setActive(false);
		
		highlightPlayback(-1000,false,false);
		
		// Most of the time, show the "paper" button instead of the pen scroll/rotate buttons
		paperButton.setVisibility(View.VISIBLE);
		
		// Calculate width to match icons
		int buttonWidth = Math.round(48 * ScreenMetrics.getScale());
		
		// Fullscreen mode only in pen mode
		activity.setFullscreen(mode == 2);
		
		// The touch pad is hidden unless the mode shows it
		touchPad.setVisibility(View.GONE);
		
		switch(mode) {
		case 0:	// Playback
			// Show all channels when they're active
			penCanvas.setPlaybackActive(true);
			photoCanvas.setActive(true);

			// Seek to the current position (or 0 if there's nothing playing)
			long position = -1000;
			// If the media engine throws, the position stays at -1000, which seekTo treats as
			// nothing to highlight.
			try {
				position = MediaEngine.getInstance().getPosition();
			} catch(Exception e) { }
			seekTo(position,false);
			// Falls through
		case 3:	// Playback with word highlighting
			bodyLayout.addView(photoCanvas);
			bodyLayout.addView(textRow);
			bodyLayout.addView(penCanvas);							
			bodyLayout.addView(touchPad);
			touchPad.setVisibility(View.VISIBLE);
			break;

		case 1:	// Text editing
			bodyLayout.addView(touchPad);
			bodyLayout.addView(photoCanvas);
			bodyLayout.addView(penCanvas);			
			bodyLayout.addView(textRow);
			noteText.setEnabled(true);
			noteText.setFocusableInTouchMode(true);
			noteText.setCursorVisible(true);
			titleText.setEnabled(true);
			titleText.setFocusableInTouchMode(true);
			titleText.setCursorVisible(true);
			break;

		case 2:	// Pen
			bodyLayout.addView(touchPad);
			bodyLayout.addView(photoCanvas);
			bodyLayout.addView(textRow);
			bodyLayout.addView(penCanvas);

			((BetterScrollView)notepadView.getParent()).setInterceptTouches(false);
			penCanvas.setEnabled(true);
			penCanvas.setFocusable(true);

			penScrollUp.getLayoutParams().width = buttonWidth;
			penScrollDown.getLayoutParams().width = buttonWidth;
			paperButton.setVisibility(View.INVISIBLE);
	
			activity.findViewById(R.id.penControls).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.penControls).bringToFront();
			
			break;
			
		case 4:	// Photos
			bodyLayout.addView(touchPad);
			bodyLayout.addView(textRow);
			bodyLayout.addView(penCanvas);
			bodyLayout.addView(photoCanvas);
			photoCanvas.setEditable(true);
			break;
		}

		if (!playback) {
			// Put the cursor at the top of the current screen
			int scrollY = scrollView.getScrollY();	// Get the current scroll position
			Layout l = noteText.getLayout();
			if(l != null) {
				// Title height is removed because the scroll offset includes the title above the
				// text; half a line height rounds to the nearest visible line.
				int line = l.getLineForVertical(scrollY - titleText.getHeight() + noteText.getLineHeight() / 2);
				int offset = l.getOffsetForHorizontal(line, noteText.getWidth());
				noteText.setSelection(offset);		// Start the selection at the top of the current screen
			}
			noteText.requestFocus();
		} else {
			noteText.clearFocus();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
			}
		}
	}

	synchronized public void setPlaybackPosition(long at) {
		if(penCanvas != null) {
			penCanvas.setPlaybackTime(at);
		}
	}
	
	public void seekTo(final long tc,boolean edit) {
		highlightPlayback(tc,edit,true);
	}
	
	// Highlight the words whose timecodes are close to the given time
	public void highlightPlayback(final long time, boolean edit, boolean refreshViews) {
        synchronized(NoteManager.note) {
        try {
			// Delete old highlight spans
			for(Object o : highlightSpans)
                noteText.getText().removeSpan((ForegroundColorSpan)o);
			highlightSpans.clear();
	
			// Scroll the pen and image channels to the same time
			if(refreshViews) {
				photoCanvas.setTimeCode(time);
				penCanvas.setPlaybackTime(time);
			}

			// Only highlight text in playback mode
			if (notepadMode != 0) return;
			
			// Negative times, including -1000, clear the highlights without adding new ones.
			if(time < 0) return;	// Never highlight stuff at timecode -1000 ("not loaded")
			
			// Grab timecode for this word
			Note m = NoteManager.note;
            char[] text = noteText.getText().toString().toCharArray();
			List codes = m.charTimecodes;
	
			int firstCode = -1;
			int last_ws = -1;

            // Find every word highlighted
            for(int i = 0,tlen = text.length;i < tlen;++i) {
                if(Character.isWhitespace(text[i])) {
                    last_ws = i;
                    continue;
                }
                
                // Only the first character of each word is checked; the word is highlighted when
                // its code is in (time - 2000, time + 1000). For time 10000, codes 8001 through
                // 10999 match.
                if(last_ws != i - 1)
                    continue;   // Not the first character of a word
				
				long code = ((Long)codes.get(i)).longValue();

                // Skip codes that aren't loaded
                if(code == -1000)
                    continue;
                    
                // Highlight anything that matches the exact timecode, and anything within 2 seconds before
                // Don't highlight anything that's after this timecode
                if(time - code <= -1000 || code <= time - 2000)
                    continue;

				// Remember the first thing that's highlighted
				if(firstCode == -1)
					firstCode = i;
				
				// Extend highlight until after the last character of this word
                int wordEnd = i + 1;
                for(wordEnd = i + 1;wordEnd < tlen && !Character.isWhitespace(text[wordEnd]);++wordEnd)
                    ;
                last_ws = wordEnd;
                
                ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
                noteText.getText().setSpan(span, i, wordEnd, 0);
                highlightSpans.add(span);
                // The loop's ++i then steps past the whitespace at wordEnd; last_ws is set to
                // wordEnd so the next word still counts as starting a word.
                i = wordEnd;    // Skip to the end of the word
			}
	
			// Scroll so that the first highlighted item is visible, unless the user
			//  touched the page within the last 3 seconds
			if(!touchActive && edit && new Date().getTime() - lastTouchTime > 3000)
			{
				int off;		// Offset (in pixels) of the next object to be scrolled into view
				int pos;		// Earliest (i.e. smallest value) of position to be scrolled to
				
				pos = Integer.MAX_VALUE;
				
				// Text
				off = -1;

				if(firstCode >= 0) {
					int line = noteText.getLayout().getLineForOffset(firstCode);
					
					// Scroll the line before so the user can see the start of the phrase
					if(line != 0)
						--line;
					off = noteText.getLineHeight() * line;
				}
				
				if(off >= 0)
					pos = Math.min(pos,off);
				// Pen and photo
				off = penCanvas.highlightedTop();
				if(off >= 0)
					pos = Math.min(pos,off);
				off = photoCanvas.getTopAtCurrentTime();
				if(off >= 0)
					pos = Math.min(pos,off);
				
				// If any valid positions present, scroll to the minimum
				if(pos < Integer.MAX_VALUE)
					scrollView.smoothScrollTo(0, pos);
			}
        } catch(IndexOutOfBoundsException e) {
            if (!loggedHighlightError) {
                AudioNoteApplication.postError(String.format(Locale.US,"highlightPlayback: tc = %d, textLen = %d, cN.tc = %d",time,
                        noteText.length(),NoteManager.note.charTimecodes.size()), e);
                loggedHighlightError = true;
            }
        }
        }
	}
	
	boolean loggedHighlightError = false;
	
	private void dragPalmGuard(MotionEvent ev) {
		if(ev.getHistorySize() == 0)
			return;
		
		final int scrollHeight = Math.round(ev.getY() - ev.getHistoricalY(0));
		resizePalmGuard(palmGuard.getHeight() - scrollHeight);
	}
	
	void collapsePalmGuard(boolean hold) {
		if(palmGuard == null || activity == null) return;
		palmGuard.getLayoutParams().height = 0;
		activity.findViewById(R.id.penControls).requestLayout();
	}
	
	void resizePalmGuard(int h) {
		if(activity == null || scrollView == null || penScrollUp == null || penScrollDown == null || palmGuard == null) return;
		
		// The guard is at least 75 dp tall; the top limit leaves room for twice the height of the
		// scroll buttons. If the view is too short, the minimum wins.
		int minHeight = Math.round(75 * activity.getResources().getDisplayMetrics().density);
		int maxHeight = scrollView.getHeight() - (this.penScrollUp.getHeight() + penScrollDown.getHeight()) * 2;
		if(maxHeight < minHeight)
			maxHeight = minHeight;
		if(h < minHeight)
			h = minHeight;
		if(h > maxHeight)
			h = maxHeight;
		
		// Apply the new height
		palmGuard.getLayoutParams().height = h;
		activity.findViewById(R.id.penControls).requestLayout();
	}
	
	@Override
	public void onPositionChanged(View w,int offset) {
		if(scrollView == null) return;
		
		// Correct for wherever the view is within the scroll view
		int y = offset;
		boolean down = false;
		
		try {
			// Adds up the offsets of each ancestor to get y relative to the scroll view. down is
			// set only if the walk reaches scrollView, so a view outside it is ignored.
			while(w != null && w != scrollView) {
				y += w.getTop();
				w = (View)w.getParent();
			}
			
			if(w == scrollView) {
				down = true;
				y += scrollView.getScrollY();
			}
		} catch(Exception e) { }
		
		if(down) {
			// Grows the layers before scrolling when the target would run past the content, so
			// scrollTo isn't clamped short.
			if(y + scrollView.getHeight() > scrollView.getChildAt(0).getHeight())
				syncViewHeights();
			scrollView.scrollTo(0,y);
		}
	}
	
	@Override
	public void onPointTouched(View v,Point position) {
		int yAdjust = titleText.getHeight();
		int top = scrollView.getScrollY();
		int bottom = scrollView.getScrollY() + scrollView.getHeight();
		
		// A point within 60 pixels of either visible edge (title height added to match scroll
		// coordinates) scrolls the page that way.
		if(position.y + yAdjust - 60 < top)
			scrollUp();
		else if(position.y + yAdjust + 60 > bottom)
			scrollDown();
		else return;
	}
	
	@Override
	public void onScroll(ScrollView v) {
		if(photoCanvas != null)
			photoCanvas.onScroll(v);
	}
	
	synchronized public void setActivity(NoteActivity act) {
        System.out.format("SET-NOTEACTIVITY: %s\n",(act != null ? "yep" : "(null)"));
		if(act == null) {
			if(titleGuard != null)
				titleGuard.finalize();
			titleGuard = null;

			// On teardown after prepareEdit, the selection, top visible text offset, note, mode
			// and scroll position in dp are saved so a recreated activity can restore them. Any
			// failure sets savedNote to null, which discards the saved state.
			if (pendingRestore) {
				try {
					savedSelection = noteText.getSelectionStart();
					int savedY = scrollView.getScrollY();
					int savedLine = noteText.getLayout().getLineForVertical(savedY);
					savedScrollOffset = noteText.getLayout().getOffsetForHorizontal(savedLine, 	0);
					savedNote = NoteManager.note;
					savedNotepadMode = notepadMode;
					
					// Find the scroll pos in dp units
					savedScrollY = ScreenMetrics.toDp(0,scrollView.getScrollY()).y;
				} catch (Exception e) {
					e.printStackTrace();
					savedNote = null;
				}
			}
			
			pendingRestore = false;

			if(scrollView != null)
				scrollView.removeListener(this);
			scrollView = null;
			penToolsLayout = null;
			penScrollUp = penScrollDown = null;
			paperButton = null;
			penToolsEraser = penToolsSelect = null;
			if(palmGuard != null)
				palmGuard.setOnTouchListener(null);
			if(palmGuardButton != null)
				palmGuardButton.setOnTouchListener(null);
			
			palmGuard = null;
			palmGuardButton = null;
			
			// References to the destroyed activity's views are dropped here; other view fields
			// such as noteText stay set until a new view replaces them.
			setNotepadView(null);
		} else {
			NotepadView np = (NotepadView)act.findViewById(R.id.notepad);
			setNotepadView(np);
			titleGuard = new TitleEditWatcher(titleText);
			
			ScreenMetrics.init(act);

			scrollView = (BetterScrollView)notepadView.getParent();
			scrollView.addListener(this);
			penToolsLayout = (ViewGroup)((ViewGroup)notepadView.getParent().getParent()).
				findViewById(R.id.penTools);
			penScrollUp = act.findViewById(R.id.penScrollUp);
			penScrollDown = act.findViewById(R.id.penScrollDown);
			paperButton = (ImageButton)act.findViewById(R.id.paperButton);
			penToolsPen = (ToggleButton)act.findViewById(R.id.penToolsPen);
			penToolsEraser = (ToggleButton)act.findViewById(R.id.penToolsEraser);
			penToolsSelect = (ToggleButton)act.findViewById(R.id.penToolsSelect);

			palmGuard = act.findViewById(R.id.palmGuard);
			palmGuard.setOnTouchListener(this);
			palmGuardButton = act.findViewById(R.id.palmGuardButton);
			palmGuardButton.setOnTouchListener(this);
		}
		
		activity = act;
	}
	
	synchronized public void setNotepadView(final NotepadView np) {
		if (np != null) {
			notepadView = np;
		 	noteText = (BetterEditText)notepadView.findViewById(R.id.noteText);
		 	noteText.addTextChangedListener(this);
		 	noteText.setScrollContainer(false);
		 	((BetterEditText)noteText).listenerRef = new WeakReference<ViewPositionListener>(this);
		 	
		 	titleText = (EditText)notepadView.findViewById(R.id.title);
		 	titleText.setMaxLines(1);
		 	titleText.setLongClickable(false);
	
		 	textRow = notepadView.findViewById(R.id.textRow);
		 	
		 	penCanvas = (InkCanvas)notepadView.findViewById(R.id.penPad);
		 	penCanvas.listenerRef = new WeakReference<>(this);
		 	penCanvas.tapListenerRef = new WeakReference<>(this);
		 	photoCanvas = (PhotoCanvas)notepadView.findViewById(R.id.photoPad);
		 	photoCanvas.changeListener = new WeakReference<>(this);
		 	photoCanvas.touchListener = new WeakReference<>(this);
		 	touchPad = notepadView.findViewById(R.id.touchPad);
		 	touchPad.setOnTouchListener(this);
		 	bodyLayout = (ViewGroup)notepadView.findViewById(R.id.body);
            
            try {
                gestureDetector = new GestureDetector(noteText.getContext(),this);
            } catch(Exception e) { }
		} else {
			if(noteText != null)
				noteText.removeTextChangedListener(this);
			System.gc();
		}
	}
	
	@Override
	public void onAdd(List strokes) {
		NoteManager.note.strokes = StrokeGroup.groupStrokes(NoteManager.note.strokes,strokes);
		NoteManager.note.markModified();
	}

	public void removeStrokes(List strokes) {
		NoteManager.note.strokes = StrokeGroup.regroupStrokes(NoteManager.note.strokes,strokes);
		NoteManager.note.markModified();
	}
	
	public void prepareEdit() {
		updateTimecodes();
		pendingRestore = true;
	}

	@Override
	public synchronized void afterTextChanged(Editable s) {
		updateTimecodes();
	}
	
	/*
	 * Operations that require touching the model
	 */
	
	// Part of deserialization
	public void reloadNote() {
    	// Locks NoteManager.class and then the note, in the same order as refresh, so the two
    	// can't deadlock with each other.
    	synchronized(NoteManager.class) {
        synchronized(NoteManager.note) {
		suppressChanges = true;
		
		rescaleStrokes();
		
		if(titleGuard != null)
			titleGuard.setSuppressed(true);
	 	
        timecodeText = (TextView)notepadView.findViewById(R.id.timeCodes);
        
		titleText.setText(NoteManager.note.title);
		noteText.setMinHeight(0);
		noteText.setText(NoteManager.note.fulltext);
		penCanvas.clear();
		penCanvas.setStrokes(StrokeGroup.flattenStrokes(NoteManager.note.strokes));
		photoCanvas.reset();
		
		for(int i = 0; i < NoteManager.note.images.size();++i){
			try {
			    photoCanvas.addPhoto((Bookmark)NoteManager.note.images.get(i), 
			                         (Uri)NoteManager.imageUris.get(i));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
   		scrollView.requestLayout();
		
		int paper_button;
		switch(NoteManager.note.background) {
		case YELLOW_LINED:
			paper_button = R.drawable.button_paper_yellow_lined;
			break;
		case WHITE_LINED:
			paper_button = R.drawable.button_paper_white_lined;
			break;
		case GRAPH:
			paper_button = R.drawable.button_paper_graph;
			break;
		default:
			paper_button = R.drawable.button_paper_white;
			break;
		}
		paperButton.setImageResource(paper_button);

		suppressChanges = false;
		
		if(titleGuard != null)
			titleGuard.setSuppressed(false);
        }
    	}
		
        // Runs after the locks are released and after the text is set, so the highlight spans
        // attach to the newly loaded text.
        applyHighlights();
	}
	
    // Highlight a word on a tap
    public void toggleWordHighlight(int pos) {
        // A nonzero flag at pos means the tap removes highlighting: the extent is the contiguous
        // run of yellow spans around pos, not the word boundaries.
        final boolean turningOff = ((Integer)NoteManager.note.highlighting.get(pos)).intValue() > 0;
        int sp,ep;
        
        sp = pos;
        ep = pos + 1;
        
        Editable t = noteText.getText();
        
        // Extend the edges of the highlight span
        if(!turningOff)
        {
            // Expand the highlight selection outward to the whole word
            char text[] = noteText.getText().toString().toCharArray();
            for(sp = pos;sp >= 0 && !Character.isWhitespace(text[sp]);--sp)
                ;
            ++sp;
    
            for(ep = pos + 1;ep < text.length && !Character.isWhitespace(text[ep]);++ep)
                ;
        } else { // Turning off
            char text[] = noteText.getText().toString().toCharArray();
            for(sp = pos;sp >= 0 && t.getSpans(sp,sp + 1, BackgroundColorSpan.class).length != 0;--sp)
                ;
            ++sp;

            for(ep = pos + 1;ep < text.length && t.getSpans(ep,ep + 1,BackgroundColorSpan.class).length != 0;++ep)
                ;
        }

        // Show/hide the highlight span
        if(!turningOff) {
            t.setSpan(new BackgroundColorSpan(Color.YELLOW), sp, ep, 0);
	} else {
            for(BackgroundColorSpan b : t.getSpans(sp,ep,BackgroundColorSpan.class)) {
                t.removeSpan(b);
            }
        }

        // Update the highlighting flag
        {
        	Note m = NoteManager.note;
		final int newFlag = turningOff ? 0 : 1;
		// Model flags are updated over [sp, ep) to match the spans just added or removed.
		while(sp < ep) {
			m.highlighting.set(sp,newFlag);
			++sp;
		}
        }
        
        NoteManager.note.markModified();
	}
    
	/**
	 * Removes the strokes from the existing groups, then adds them back as new groups.
	 */
	@Override
	public void onRemove(List strokes) {
		removeStrokes(strokes);
		onAdd(strokes);
	}

	// Replace the note's strokes with the ones on the pen canvas
	@Override
	public void onClear() {
		NoteManager.note.strokes = StrokeGroup.groupAll(penCanvas.getStrokes());
		NoteManager.note.markModified();
	}

	@Override
	public void refresh() {
    	synchronized(NoteManager.class) {
        synchronized(NoteManager.note) {
        int i;
		
		// Drop images whose bounds were replaced by the empty marker
		for(i = 0;i < NoteManager.note.images.size();++i) {
			Bookmark bookmark = (Bookmark)NoteManager.note.images.get(i);
			if(bookmark.rect ==  GeometryUtils.EMPTY_RECT) {
				NoteManager.note.images.remove(bookmark);
				NoteManager.imageUris.remove(i);
				--i;
			}
		}

		NoteManager.note.markModified();
        }
    	}
	}
	
	// Handle a text change
	@Override
	public synchronized void onTextChanged(CharSequence s,int start,int count_b,int count_n) {
   	 	if(NoteManager.note == null || activity == null) return;
		
		// Text set by reloadNote during deserialization must not alter timecodes, highlighting or
		// the modified flag.
		if(suppressChanges) return;
		
		if(noteText == null) return;  // Destroyed in this mode
		
		synchronized(NoteManager.note) {
		Note m = NoteManager.note;
		
		NoteManager.note.markModified();
		
        final List tc = m.charTimecodes;
        final List hl = m.highlighting;
        
		// Remove old timecodes just before the inserted code
		try {
			// charTimecodes and highlighting hold one entry per character of the note text and
			// must stay the same length as it. Removing at the same index count_b times drops the
			// replaced run, because each removal shifts the rest down.
			for(int i = 0;i < count_b;++i) {
				tc.remove(start);
                hl.remove(start);
	        }
		} catch(IndexOutOfBoundsException e) {
           AudioNoteApplication.postError(String.format(Locale.US,
                   "onTextChanged: s.len = %d, start = %d, count_b = %d, count_n = %d, cN.tc = %d, cN.h = %d, cN.t = %d",
				s.length(),start,count_b,count_n,tc.size(),hl.size(),m.fulltext.length()), e);
		}
		
		long lastCode = -1000;
		long nextCode = Long.MAX_VALUE;
        // Timecodes on either side of the edit bound the new ones; a neighbour across a line break
        // is ignored so each line's codes stay independent. Here tc has already had the removed
        // range deleted, so tc.get(start - 1) is the character just before the insertion.
        if(start > 0 && noteText.getText().charAt(start - 1) != '\n')
            lastCode = (Long)tc.get(start - 1);
		// Find the next code
        // tc.get(start) is the character just after the edit; fulltext still holds the old text.
        if(start < tc.size() 
               && ((Long)tc.get(start)).longValue() != -1000
               && NoteManager.note.fulltext.charAt(start + count_b) != '\n')
		{
			// Stop at line boundaries
			nextCode = (Long)tc.get(start);
		}
		
		// Interpolate timecodes in between
		int i;
		long code;
		try {
			code = MediaEngine.getInstance().getPosition();
		} catch(Exception e) {
			code = lastCode;
			e.printStackTrace();
		}
		// Every inserted character gets the current playback position clamped into [lastCode,
		// nextCode], so codes stay non-decreasing within a line. For example, with lastCode 5000,
		// nextCode 9000 and position 12000, each new character gets 9000.
		for(i = start;i < start + count_n;++i) {
			// Find a good timecode
			if(code < lastCode)
				code = lastCode;
			if(code > nextCode)
				code = nextCode;
			
		    // Inserts keep the per-character lists aligned with the text; a new character inherits
		    // the highlight flag of the character before it, and one at offset 0 starts
		    // unhighlighted.
		    tc.add(i,code);
            // Carry over the highlighting of the previous character
            int highlighting;
            if(i > 0) {
                highlighting = ((Integer)hl.get(i - 1)).intValue();
            } else {
                highlighting = 0;
            }
            hl.add(i,highlighting);
		}
		if(tc.size() != noteText.getText().length())
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		m.fulltext = noteText.getText().toString();
		
		// Shift strokes and images below the edit when the number of text lines changes,
		//  so they stay next to the text they were placed at
		Layout l = noteText.getLayout();
		// editEndLine was captured in beforeTextChanged from the old layout, so this difference is
		// the change in visual line count caused by the edit. It is only meaningful when
		// beforeTextChanged ran for the same edit.
		final int numLinesBefore = editEndLine;
		final int numLinesAfter = l.getLineForOffset(start + count_n);
		final int numLineDiff = numLinesAfter - numLinesBefore;
		
		// 22 is the line height in design units used for all vertical stroke and image placement,
		// as in rescaleStrokes. Two lines gained move items down by 44; one lost moves them up by
		// 22.
		final int lineShift = numLineDiff * 22;
		
		if(numLineDiff != 0) {
			int topLine = l.getLineForOffset(start);
			int topY = l.getLineTop(topLine);
            topY = ScreenMetrics.toDp(0,topY).y;

            int bottomY = l.getLineBottom(topLine);
            bottomY = ScreenMetrics.toDp(0,bottomY).y;
		
			boolean changedStrokes = false;
			boolean changedImages = false;
			// Growth shifts items whose top is at or below the top of the edited line; shrinkage
			// shifts only those below its bottom, so an item on the edited line itself isn't
			// pulled up over the text. Images with absolutePosition never move.
			if(numLineDiff > 0) {
				// Move items below the inserted line down
				for(StrokeGroup stroke : (List<StrokeGroup>) m.strokes) {
					if(stroke.getBounds().top >= topY) {
						changedStrokes = true;
						stroke.translate(0,lineShift);				
					}
				}
				for(Bookmark image : (List<Bookmark>) m.images) {
					if(!image.absolutePosition && image.rect.top >= topY) {
						changedImages = true;
						image.rect.set(image.rect.left, image.rect.top + lineShift, image.rect.right, 
                                image.rect.bottom + lineShift);
					}
				}
		
				if(changedImages) {
					photoCanvas.relayoutPhotos();
					photoCanvas.invalidate();
				}
				if(changedStrokes) {
					penCanvas.setStrokes(StrokeGroup.flattenStrokes(m.strokes));
					penCanvas.invalidate();
				}
			} else {
				// numLineDiff < 0
				// Move stuff below the old line up
				for(StrokeGroup stroke : (List<StrokeGroup>) m.strokes) {
					if(stroke.getBounds().top >= bottomY) {
						changedStrokes = true;
						stroke.translate(0,lineShift);				
					}
				}
				for(Bookmark image : (List<Bookmark>) m.images) {
					if(!image.absolutePosition && image.rect.top >= bottomY) {
                        changedImages = true;
                        image.rect.set(image.rect.left, image.rect.top + lineShift, image.rect.right, 
                            image.rect.bottom + lineShift);
                    }
				}
		
				if(changedImages) {
					photoCanvas.relayoutPhotos();
					photoCanvas.invalidate();
				}
				if(changedStrokes) {
					penCanvas.setStrokes(StrokeGroup.flattenStrokes(m.strokes));
					penCanvas.invalidate();
				}
			}
        }
	} }
	
	@Override
	public synchronized void beforeTextChanged(CharSequence s,int start,int count_b,int count_a) {
		if(suppressChanges || noteText == null) return;
		
		Layout l = noteText.getLayout();
		if(l != null) {
			editStartLine = l.getLineForOffset(start);
			editEndLine = l.getLineForOffset(start + count_b);
		}
	}
	
	public void scrollDown() {
		// Repeated calls are throttled to one scroll every scrollIntervalMs (25 ms).
		if(new Date().getTime() - lastScrollTime >= scrollIntervalMs)
		{
			lastScrollTime = new Date().getTime();
			Log.i("Scroll", "scrollDown");
			int scrollviewHeight = scrollView.getBottom() - scrollView.getTop();					
			int scrollY = scrollView.getScrollY();
			int pageHeight = notepadView.getBottom();
			// Near the bottom, the pen and photo layers are extended by 60 so there is room to
			// draw below the current page.
			if(scrollviewHeight + scrollY > pageHeight - 60)
			{
				penCanvas.setMinimumHeight(pageHeight + 60);
				penCanvas.getLayoutParams().height = pageHeight + 60;
				penCanvas.requestLayout();
				photoCanvas.setMinimumHeight(pageHeight + 60);
				photoCanvas.getLayoutParams().height = pageHeight + 60;
				photoCanvas.requestLayout();
				Log.i("Scroll", "extendPage");
			}
			scrollView.smoothScrollBy(0, 60);
		}
	}
	
	public void scrollUp()
	{
		if(new Date().getTime() - lastScrollTime >= scrollIntervalMs)
		{
			lastScrollTime = new Date().getTime();
			Log.i("Scroll", "scrollUp");
			scrollView.smoothScrollBy(0, -60);
		}
	}
	
	public void setPenMode(View penModeButton) {
		if(penToolsPen != null) {
			penToolsPen.setChecked(false);
			penToolsEraser.setChecked(false);
			penToolsSelect.setChecked(false);

			if(penModeButton == penToolsPen) {
				penCanvas.setMode(EditMode.DRAW);
			} else if(penModeButton == penToolsEraser) {
				penCanvas.setMode(EditMode.ERASE);
			} else if(penModeButton == penToolsSelect) {
				penCanvas.setMode(EditMode.SELECT);
			}
			
			((ToggleButton)penModeButton).setChecked(true);
		}
	}

	//gesture long press
	@Override
	public void onLongPress(MotionEvent event) {
		if(activity == null) return;
		
		long time = findTimeAt(event.getX(),event.getY());
		if(time >= 0) {
			activity.dismissPopups();
			
			// Jump back several seconds
			try {
				// Starts 10 seconds before the pressed item so the lead-in is heard.
				MediaEngine.getInstance().seek(time - 10000);
				activity.refreshView();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//gesture down
	@Override
	public boolean onDown(MotionEvent event) {
		if(noteText == null || activity == null
            || timecodeText == null) return false;
		lastTouchTime = new Date().getTime();
		
		touchActive = true;
	
		boolean consumed = true;
	
		switch(notepadMode) {
		case 0:
			// If you tap a word or item on the page, playback jumps there
			long time = findTimeAt(event.getX(),event.getY());
			// A miss is retried one line height above, below, right and left of the touch, in that
			// order.
			if(time < 0) {
				// Try somewhere else close by if the exact coordinate doesn't work immediately
				float size = noteText.getLineHeight();
				
				if(time < 0)
				time = findTimeAt(event.getX(),event.getY() - size);
				if(time < 0)
				time = findTimeAt(event.getX(),event.getY() + size);
				if(time < 0)
				time = findTimeAt(event.getX() + size,event.getY());
				if(time < 0)
				time = findTimeAt(event.getX() - size,event.getY());
			}
			if(time >= 0) {
				activity.dismissPopups();
		
				try {
					MediaEngine.getInstance().seek(time);
					activity.refreshUi(false);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 3: {
			// Toggle highlighting of the tapped word
			float size = noteText.getLineHeight();
			Point pt = new Point(Math.round(event.getX() - timecodeText.getWidth()), Math.round(event.getY()));
			int pos = characterOffsetAt(pt.x, pt.y);
			if(pos < 0) {
				if(pos < 0)
				pos = characterOffsetAt(pt.x, pt.y + size);
				if(pos < 0)
				pos = characterOffsetAt(pt.x + size, pt.y);
				if(pos < 0)
				pos = characterOffsetAt(pt.x - size, pt.y);
			}
			if(pos >= 0)
				toggleWordHighlight(pos);
			break;
		}
		default:
			break;
		}
		
		return consumed;
	}
	
	@Override
	public boolean onTouch(View v,MotionEvent event) {
		final int displayType = event.getAction() & MotionEvent.ACTION_MASK;
		
	    // Handle palm pen guard
	    if(v == palmGuard) {
	    	// Takes the index of the pointer this action applies to, from the action's pointer
	    	// bits.
	    	int realPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
	    		>> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    	int pid = event.getPointerId(realPointerIndex);
	    	
	    	// Look for the tracked pointer among the other pointers
	    	if(realPointerIndex == 0 && palmPointerId > 0)
	    		for(int i = 1,icount = event.getPointerCount();i < icount;++i)
	    			if(event.getPointerId(i) == palmPointerId)
	    				realPointerIndex = i;
	    	
	    	// Adjust for the fact that the pen canvas doesn't know about the title
	    	int offset = palmGuard.getTop() - titleText.getBottom() + scrollView.getScrollY();
	    	
	    	switch(displayType) {
	    	// MOVE events just propagate without any extra logic
	    	case MotionEvent.ACTION_MOVE:
	    		if(palmPointerId > 0)
	    			penCanvas.handleTouch(realPointerIndex,event,offset);
	    		break;
	    	// CANCEL events drop the tracked pointer
	    	case MotionEvent.ACTION_CANCEL:
	    		if(palmPointerId > 0)
	    			penCanvas.handleTouch(realPointerIndex,event,offset);
                palmPointerId = -1;
	    		break;
	    	
	    	// Start tracking a new pointer that goes down above the guard
	    	case MotionEvent.ACTION_POINTER_DOWN: {
	    		if(palmPointerId < 0) {
    				final float y = event.getY(realPointerIndex);

	    			// Negative y means the new pointer went down above the guard, on the page, so
	    			// only that one is tracked and forwarded to the pen.
	    			if(y < 0) {
			    		palmPointerId = pid;
		    			penCanvas.handleTouch(realPointerIndex,event,offset);
		    		}
	    		}
	    	} break;
	    	
	    	// The tracked pointer may lift last, after the palm
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_UP:
	    		if(pid == palmPointerId) {
	    			// Send the last event again
	    			penCanvas.handleTouch(realPointerIndex,event,offset);
		    		palmPointerId = -1;
		    	}
	    		break;
	    	}
	    }
		
		
		touchActive = true;
		if(displayType == MotionEvent.ACTION_CANCEL || displayType == MotionEvent.ACTION_UP)
			touchActive = false;
		
		// Record the guard area as pressed
		palmPressed = touchActive && (palmPressed || v == palmGuardButton);

		if(v == palmGuardButton) {
			palmGuardButton.setPressed(palmPressed);
			if(palmPressed && displayType == MotionEvent.ACTION_MOVE) {
				dragPalmGuard(event);
			}
		} else {
			// Give the gesture detector a chance to handle the event
			gestureDetector.onTouchEvent(event);
		}

		return true;
	}
}
