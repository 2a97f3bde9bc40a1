/*
 * Hosts the note editor (title, note text, time code column, paper button and photo pad) and
 * paints a paper background behind them. Before each measure pass it rescales the children's text
 * sizes, paddings and dimensions by the ScreenMetrics scale. It also measures the note text's
 * first line height and stores it as the vertical scale that PhotoCanvas and the ruled lines use.
 * onDraw picks margin lines, ruled lines or a graph grid from the current note's background.
 * onFinishInflate must bind the children before any measure or draw, because both dereference
 * them.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilalio.audionote.NoteManager;
import com.prilalio.audionote.NotepadController;
import com.prilalio.audionote.lite.R;
import com.prilalio.util.ScreenMetrics;

import java.util.ArrayList;

public class NotepadView extends LinearLayout {
	EditText noteText;
	EditText title;
	TextView timeCodes;
	
	ImageButton paperButton;
	PhotoCanvas photoPad;
	float marginX;
	float ruledStartY;
	private Paint paint = new Paint();
	private int lastBackground = 0;
	private int lineHeight = 0;
	NotepadController manager;
	private static int instanceCount = 0;
	
	private Typeface typeface;
	
	public NotepadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ScreenMetrics is initialised here so that its design width and scale are ready before
		// this view or its children use them.
		ScreenMetrics.init(context);
		if (ScreenMetrics.getDesignWidth() == 768)
			this.setBackgroundColor(Color.WHITE);
		else
			this.setBackgroundColor(Color.LTGRAY);
	}
	
	/**
	 * Runs on every onMeasure, so each size is recomputed from the current scale rather than
	 * accumulated; at scale 2 the note text becomes 36 px and the title 48 px.
	 */
	private void applyLayoutMetrics() {
		float density = ScreenMetrics.getScale();
		noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * density);
		noteText.setLineSpacing(0, 1.0951451f);
		int leftPadding = Math.round(17 * density);
		// At scale 1, leftPadding is 17 and rightPadding is 7, so the text gets 7 px on the left
		// and 10 px on the right.
		int rightPadding = (int) (7/17f * leftPadding);
		noteText.setPadding(rightPadding, Math.round(5 * density), leftPadding - rightPadding, Math.round(0 * density));
		noteText.setIncludeFontPadding(false);
		noteText.setPaintFlags(noteText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The text layout exists only after the first layout pass; until then the line height is
		// measured later, in onDraw.
		if (noteText.getLayout() != null)
			measureLineHeight();
		
		// The time code column takes the note text's pixel size and the same line spacing, so both
		// columns advance by the same row height.
		timeCodes.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteText.getTextSize());
		timeCodes.setLineSpacing(0, 1.0951451f);
		timeCodes.getLayoutParams().width = (int) (50 * density);
		
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(24 * density));
		title.getLayoutParams().height = (int) (64 * density);
		title.setPadding((int) (0 * density), 0, 0, 0);
		((LayoutParams) title.getLayoutParams()).setMargins((int) (50 * density), 0, (int) (50 * density), 0);
		
		paperButton.getLayoutParams().width = (int) (50 * density);
		// The button height is the smaller of 50 dp at the display's real density and 64 at the
		// ScreenMetrics scale.
		paperButton.getLayoutParams().height = Math.min(
				(int) (50 * getResources().getDisplayMetrics().density),
				(int) (64 * density));
	}
	
	/**
	 * Uses the height of the first text line as the row height; dividing it by 22 makes onDraw's
	 * 22 * verticalScale step equal to that height, so a 33 px line gives scale 1.5 and 33 px
	 * rows.
	 */
	private void measureLineHeight() {
		Layout layout = noteText.getLayout();
		if (noteText.getLineCount() == 0)
			noteText.setText("\n\n\n\n\n");
		lineHeight = layout.getLineBottom(0) - layout.getLineTop(0);
		ScreenMetrics.setVerticalScale(lineHeight / 22f);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Children are removed and references dropped on detach; the photo pad's images and bitmap
		// cache are cleared before its reference is released.
		this.removeAllViews();
		
		manager = null;
		noteText = null;
		title = null;
		timeCodes = null;
		paperButton = null;
		if (photoPad != null) {
			photoPad.recycle();
		}
		photoPad = null;
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// vertical: margin lines, horizontal: ruled lines, graph: grid columns
		boolean vertical = true, horizontal = true, graph = false;
		int color1 = 0xffffffff;
		int color2 = 0x88ff0000;
		int color3 = 0x880000ff;
		// lineHeight is reset to 0 by every onLayout, so the first draw after a layout measures it
		// again.
		if (lineHeight == 0 && noteText.getLayout() != null)
			this.measureLineHeight();
		
		// With no note loaded, the white-lined defaults are drawn and the background colour is
		// left unchanged.
		if (NoteManager.note != null) {
			switch (NoteManager.note.background) {
			case YELLOW_LINED:
				color1 = Color.argb(0xff, 0xf3, 0xf3, 0x92);
				color2 = Color.argb(0xff, 0xe1, 0xb3, 0x84);
				color3 = Color.argb(0x99, 0x00, 0x00, 0xff);
				break;
			case GRAPH:
				graph = true;
				vertical = false;
				break;
			case BLANK:
				horizontal = false;
				vertical = false;
				break;
			case WHITE_LINED:
			default:
				break;
			}
			// setBackgroundColor is only called when the paper colour differs from the one last
			// applied, not on every draw.
			if (color1 != lastBackground) {
				setBackgroundColor(color1);
			}
			lastBackground = color1;
		}
		
		float density = ScreenMetrics.getScale();
		float verticalScale = ScreenMetrics.getVerticalScale();
		float rowStep = 22 * verticalScale;
		marginX = timeCodes.getWidth();
		// Ruled lines start 3 scaled units below the bottom of the title.
		ruledStartY = title.getHeight() + 3 * verticalScale;		
		// Lines run from the scroll offset to height plus scroll, so they cover the visible part
		// of the scrolled content.
		int scroll = this.getScrollY();
		
		int startPos = 0;
		
		// The two margin lines sit at marginX minus and plus this value; at density 1.5 that is 3
		// px either side.
		float halfStroke = 2 * density;
		
		if (vertical) {
			paint.setColor(color2);
			canvas.drawLine(marginX - halfStroke, scroll + startPos, marginX - halfStroke, this.getHeight() + scroll, paint);
			canvas.drawLine(marginX + halfStroke, scroll + startPos, marginX + halfStroke, this.getHeight() + scroll, paint);
		}
		
		int w = this.getWidth();
		int h = this.getHeight();
		if (horizontal) {
			paint.setColor(color3);
			for (float i = (int) ruledStartY; i < h + scroll; i += rowStep) {
				canvas.drawLine(0, i, this.getWidth(), i, paint);
			}
		}
		if (graph) {
			paint.setColor(color3);
			// Grid columns are stepped outward from the margin in both directions, so the margin
			// position always falls on a column.
			for (float i = marginX - rowStep; i > 0; i -= rowStep) {
				canvas.drawLine(i, 0, i, h, paint);
			}
			for (float i = marginX + rowStep; i < w; i += rowStep) {
				canvas.drawLine(i, 0, i, h, paint);
			}
			// The graph background turns the margin lines off, so a single grid line is drawn at
			// the margin instead.
			if (!vertical) {
				canvas.drawLine(marginX, 0, marginX, h, paint);
			}
		}
		
		super.onDraw(canvas);
		
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Binds child views by id; applyLayoutMetrics and onDraw dereference them, so this must
		// run before the first measure.
		manager = NotepadController.getInstance();
		
		noteText = (EditText) findViewById(R.id.noteText);
		title = (EditText) findViewById(R.id.title);
		timeCodes = (TextView) findViewById(R.id.timeCodes);
		
		paperButton = (ImageButton) findViewById(R.id.paperButton);
		photoPad = (PhotoCanvas) findViewById(R.id.photoPad);
		
		// The font is loaded once per instance; if loading throws, typeface stays null and that
		// null is passed to all three views.
		try {
			if (typeface == null)
				typeface = Typeface.createFromAsset(getContext().getAssets(), "LiberationSans-Regular.ttf");
		} catch (Throwable e) {}
		noteText.setTypeface(typeface);
		title.setTypeface(typeface, Typeface.BOLD);
		timeCodes.setTypeface(typeface);
		
		ArrayList<View> focusables = new ArrayList<View>();
		focusables.add(noteText);
		addTouchables(focusables);
		
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Forces onDraw to remeasure the line height after each layout, and prepares the
		// controller for editing only when a note is loaded.
		lineHeight = 0;
		if (NoteManager.note != null) {
			manager.prepareEdit();
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Metrics are applied before the superclass measures, so the children are measured at
		// their new sizes.
		applyLayoutMetrics();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
}
