/*
 * Draws a stroked rectangle inset from the view's edges by the stroke width. The inset is
 * recomputed on each layout and whenever the width changes. Because the paint is twice strokeWidth
 * wide and centred on the inset edge, the outer edge of the stroke meets the view's bounds: with
 * width 2, the stroke spans pixels 0 to 4.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

public class OutlineView extends View {
	private Paint paint;
	private Rect bounds;
	private int strokeColor = Color.BLUE;
	private int strokeWidth = 2;
	
	public OutlineView(Context context) {
		super(context);
		paint = new Paint();
		paint.setStyle(Style.STROKE);
	}
	
	private void updateBounds() {
		// In the view's own coordinates, which start at 0 wherever the view sits in its parent.
		bounds = new Rect(
				strokeWidth,
				strokeWidth,
				this.getWidth() - strokeWidth,
				this.getHeight() - strokeWidth);
	}
	
	public void setStrokeWidth(int width) {
		strokeWidth = width;
		updateBounds();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStrokeWidth(strokeWidth * 2);
		paint.setColor(strokeColor);
		canvas.drawRect(bounds, paint);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBounds();
	}

}
