/*
 * Positions photo views inside a scrolling note from rectangles, in dp, stored on their Bookmark
 * models. photoModels and photoViews are parallel lists in which index i of each belongs to the
 * same photo. Layout converts the rectangles to pixels and places each view. Moves made by the
 * user are written back to the bookmarks, and changeListener is then refreshed. A time code
 * highlights the photos whose bookmark time is near it, and all photo views share one BitmapCache.
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.prilalio.audionote.NoteActivity;
import com.prilalio.audionote.bookmarks.Bookmark;
import com.prilalio.util.BitmapCache;
import com.prilalio.util.GeometryUtils;
import com.prilalio.util.ScreenMetrics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoCanvas extends ViewGroup implements
		ViewGroup.OnHierarchyChangeListener, PointTouchListener, OnPhotoChangedListener,
		OnScrollListener {
	/**
	 * Listeners are held weakly and checked for null before each call, so the canvas does not keep
	 * them alive.
	 */
	public WeakReference/*<Refreshable>*/ changeListener;
	public WeakReference/*<PointTouchListener>*/ touchListener;
	
	/**
	 * A negative time code means no current time, and then no photo counts as selected.
	 */
	private long timeCode = -1000;
	private float lastScale = 1f;
	
	/**
	 * Entries are kept index-aligned with photoViews; every add and removal updates both lists at
	 * the same index.
	 */
	private List/*<Bookmark>*/ photoModels = new ArrayList();
	private List/*<EditableImageView>*/ photoViews = new ArrayList();
	
	private boolean editable = false;
	private boolean active = false;
	
	private Point touchDownPoint;
	private BitmapCache cache;
	
	private static int instanceCount = 0;
	
	public PhotoCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnHierarchyChangeListener(this);
		Runtime runtime = Runtime.getRuntime();
		// The cache gets half of the memory above 8,000,000 bytes; a 64,000,000-byte limit gives
		// 28,000,000.
		long mem = runtime.maxMemory() - 8000000L;
		mem = mem/2;
		cache = new BitmapCache(mem);
	}

	/**
	 * Converts the point to dp and returns the time code of the first added photo whose rectangle
	 * contains it, or -1000 if none does.
	 */
	public long getPhotoIdAt(Point pos) {
		long ret = -1000;
		pos = ScreenMetrics.toDp(pos);
		for (Bookmark b : (List<Bookmark>)photoModels) {
			if (b.rect.contains(pos.x, pos.y)) {
				ret = b.timecode;
				break;
			}
		}
		return ret;
	}
	
	public void recycle() {
		for (EditableImageView e : (List<EditableImageView>)photoViews) {
			e.clearImage();
		}
		cache.clear();
		// Every view's image is released and the shared cache emptied before a collection is
		// requested.
		System.gc();
	}

	public void setTimeCode(long timeCode) {
		this.timeCode = timeCode;
		for (int i = 0; i < photoModels.size(); i++) {
			if (active) {
				Bookmark b = (Bookmark)photoModels.get(i);
				// A photo is highlighted from 250 ms before its bookmark time until 3000 ms after
				// it; a bookmark at 10000 is highlighted for times 9751 through 12999.
				boolean selected = timeCode >= 0 && b.timecode >= 0
						&& timeCode > b.timecode - 250
						&& timeCode < b.timecode + 3000;
				EditableImageView view = (EditableImageView) photoViews.get(i);
				view.setOverlayVisible(selected);
			}
			else {
				EditableImageView view = (EditableImageView) photoViews.get(i);
				view.setOverlayVisible(false);
			}
		}
	}
	
	@Override
	public void onPointTouched(View v, Point pos) {
		if (touchListener != null && touchListener.get() != null) {
			// Adding the child's left and top converts the point into this canvas's coordinates
			// before it is forwarded with the canvas as source.
			pos = new Point(pos.x + v.getLeft(), pos.y + v.getTop());
			((PointTouchListener)touchListener.get()).onPointTouched(this, pos);
		}
	}
	
	@Override
	public void onScroll(ScrollView sv) {
		Rect r = new Rect();
		// getLocalVisibleRect overwrites r and returns true if any part of the photo shows;
		// visible photos load now, and hidden ones defer loading.
		sv.getHitRect(r);
		for (int i = 0; i < photoViews.size(); i++)
		{
			EditableImageView photoView = ((EditableImageView)photoViews.get(i));
			if (photoView.getLocalVisibleRect(r)) {
				photoView.setLoadDeferred(false);
			}
			else {
				photoView.setLoadDeferred(true);
			}
		}
	}
	
	public void addPhoto(Bookmark b, Uri uri) throws IOException {
		addPhotoWithBounds(b, uri, false);
	}
	
	public void addPhotoWithBounds(Bookmark b, Uri uri, boolean checkBounds) throws IOException {
		EditableImageView iv = new EditableImageView(getContext(), cache);
		iv.setEditable(editable);
		iv.setImageUri(uri);
		// The bookmark's absolutePosition flag becomes the view's locked state, and the canvas
		// listens to both moves and changes.
		iv.setLocked(b.absolutePosition.booleanValue());
		
		iv.moveListener = new WeakReference(this);
		iv.listener = new WeakReference(this);
		
		// The rectangle is refitted when it lies left of or above zero, ends past the canvas's
		// right edge, is wider than half the design width, or the orientation is 6 or 8.
		if (checkBounds) {
			int requiredTurn = iv.getOrientation();
			boolean swap = false;
			if (requiredTurn == 6 || requiredTurn == 8)
				swap = true;
			
			int maxWidth = ScreenMetrics.toPixels(ScreenMetrics.getDesignWidth(), 0).x;
			Rect r = ScreenMetrics.toPixelsRect(b.rect);
			if (r.left < 0 || r.top < 0 || r.right > this.getRight() || r.width() > maxWidth / 2 || swap) {
				int width = r.width();
				int height = r.height();
				int centerX = (r.left + r.right) / 2;
				int centerY = (r.top + r.bottom) / 2;

				// A rotated photo swaps its width and height
				int side;
				int otherSide;
				if (swap) {
					side = height;
					otherSide = width;
				}
				else {
					side = width;
					otherSide = height;
				}
				// With a 768 px width limit, a 500 x 300 rectangle centred at (400, 200) becomes
				// 384 x 230 with its top-left at (208, 85), keeping its centre and aspect ratio.
				int width2 = Math.min(side, maxWidth / 2);
				int height2 = otherSide * width2 / side;
				// Horizontally the left edge is clamped to between 0 and maxWidth - width2;
				// vertically only the top is kept at zero or above.
				r.left = Math.max(0, Math.min(centerX - width2 / 2, maxWidth - width2));
				r.top = Math.max(0, centerY - height2 / 2);
				r.right = r.left + width2;
				r.bottom = r.top + height2;
				
				Log.i("PhotoCanvas::checkBounds", "(" +
						b.rect.width() + ", " +
						b.rect.height() + ")->(" +
						width2 + ", " +
						height2 + ")");
				// The refitted rectangle is stored back in dp, so the bookmark changes and the
				// listener is refreshed.
				b.rect = ScreenMetrics.toDpRect(r);
				if (changeListener != null && changeListener.get() != null)
					((Refreshable)changeListener.get()).refresh();
	        }
		}
		
		this.addView(iv);
		// An unspecified measure lets the new child report its own size before the first layout
		// places it.
		iv.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		photoModels.add(b);
		photoViews.add(iv);
		
		invalidate();
	}
	
	@Override
	public void onPhotoChanged(EditableImageView photo) {
		// Looks the bookmark up by the view's index, stores the view's current pixel bounds as dp
		// along with its lock flag, and refreshes the listener even if the view is not found.
		int index = photoViews.indexOf(photo);
		if (index >= 0) {
			Bookmark b = ((Bookmark)photoModels.get(index));
			Rect newRect;
			newRect = ScreenMetrics.toDpRect(
					photo.getLeft(),
					photo.getTop(),
					photo.getRight(),
					photo.getBottom());
			b.rect = newRect;
			b.absolutePosition = photo.isLocked();
		}
		
		if (changeListener != null && changeListener.get() != null)
			((Refreshable)changeListener.get()).refresh();
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
		// The flag is kept for photos added later and also applied to every existing view.
		for (EditableImageView e : (List<EditableImageView>)photoViews) {
			e.setEditable(editable);
		}		
	}
	
	/**
	 * Returns the smallest top, in pixels, among photos selected by the same time window as
	 * setTimeCode, or -1 if none is selected; unlike setTimeCode it ignores the active flag.
	 */
	public int getTopAtCurrentTime() {
		float verticalScale = ScreenMetrics.getVerticalScale();
		int minTop = Integer.MAX_VALUE;
		for (Bookmark b : ((List<Bookmark>)photoModels))
		{
			boolean selected = timeCode >= 0 && b.timecode >= 0
					&& timeCode > b.timecode - 250
					&& timeCode < b.timecode + 3000;
			if (selected) {
				int top = (int) (b.rect.top * verticalScale);
				if (top < minTop)
					minTop = top;
			}
		}
		if (minTop == Integer.MAX_VALUE)
			minTop = -1;
		return minTop;
	}
	
	public void setActive(boolean active) {
		boolean changed = (this.active != active);
		this.active = active;
		// Overlays are reapplied only when the active state actually flips.
		if (changed)
			setTimeCode(this.timeCode);
	}
	
	public void reset() {
		cache.clear();
		// The lists are cleared before removeAllViews, so onChildViewRemoved matches nothing and
		// the bookmarks' rectangles are left as they are.
		photoModels.clear();
		photoViews.clear();
		touchDownPoint = null;
		editable = false;
		this.setMinimumHeight(0);
		removeAllViews();
		recycle();
	}
	
	/**
	 * Moves every photo view back to its bookmark's rectangle in pixels, regardless of where it
	 * currently sits.
	 */
	public void relayoutPhotos() {
		for (int i = 0; i < photoModels.size(); i++) {
			Rect rect = ((Bookmark)photoModels.get(i)).rect;
			View photoView = (View) photoViews.get(i);
			Rect absolutePixels = ScreenMetrics.toPixelsRect(rect);
			photoView.layout(
					absolutePixels.left,
					absolutePixels.top,
					absolutePixels.right,
					absolutePixels.bottom);
		}
	}
	
	@Override
	public void onChildViewAdded(View parent, View child) {
	}
	
	@Override
	public void onChildViewRemoved(View parent, View child) {
		// The removed view's bookmark gets the empty rectangle, and both entries are removed at
		// the same index to keep the lists aligned.
		for (int i = 0; i < photoViews.size(); i++)
		{
			if (photoViews.get(i) == child) {
				photoViews.remove(i);
				((Bookmark)photoModels.get(i)).rect = GeometryUtils.EMPTY_RECT;
				photoModels.remove(i);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < photoModels.size(); i++) {
			Rect rect = ((Bookmark)photoModels.get(i)).rect;
			EditableImageView photoView = (EditableImageView) photoViews.get(i);
			// A view that has never been laid out, or any view after the vertical scale changes,
			// is placed from its bookmark; otherwise the view's current position wins and is
			// written back.
			if (photoView.getWidth() == 0 ||
					ScreenMetrics.getVerticalScale() != lastScale) {
				Rect absolutePixels = ScreenMetrics.toPixelsRect(rect);
				photoView.layout(
						absolutePixels.left,
						absolutePixels.top,
						absolutePixels.right,
						absolutePixels.bottom);
				photoView.setLoadDeferred(false);
			}
			else {
				Rect currentRect = ScreenMetrics.toDpRect(
						photoView.getLeft(),
						photoView.getTop(),
						photoView.getRight(),
						photoView.getBottom());
				if (!currentRect.equals(((Bookmark)photoModels.get(i)).rect)) {
					((Bookmark)photoModels.get(i)).rect = currentRect;
					if (changeListener != null && changeListener.get() != null)
						((Refreshable)changeListener.get()).refresh();
				}
			}
			// The minimum height grows to 20 px past the bottom of each photo view.
			this.setMinimumHeight(Math.max(
					this.getHeight(),
					photoView.getBottom()+20));
		}
		lastScale = ScreenMetrics.getVerticalScale();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = 0;
		for (Bookmark b : (List<Bookmark>)photoModels) {
			height = Math.max(height, b.rect.bottom);
		}
		// The measured height is at least the lowest bookmark bottom times the vertical scale plus
		// 20; a bottom of 500 dp at scale 1.5 gives 770.
		setMeasuredDimension(this.getMeasuredWidth(),
				Math.max(this.getMeasuredHeight(),
						(int) (ScreenMetrics.getVerticalScale() * height + 20)));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point p = new Point(ScreenMetrics.toDp((int) event.getX(), (int) event.getY()));
		int actionCode = event.getAction(); 
		// Masking drops the pointer index bits so that the action compares equal to the plain DOWN
		// and UP codes.
		actionCode = actionCode & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_DOWN)
			touchDownPoint = p;
		if (actionCode == MotionEvent.ACTION_UP) {
			NoteActivity activity = (NoteActivity) getContext();
			// The picker receives the dp point of the preceding touch-down, and the context must
			// be a NoteActivity for this cast to succeed.
			activity.launchPhotoPicker(touchDownPoint);
		}
		// Consuming every event keeps the whole gesture here, so the UP event arrives after the
		// DOWN.
		return true;
	}
	
}
