/*
 * Movable, resizable photo view: a ViewGroup stacking an ImageView, an outline overlay and four
 * corner buttons, which in editable mode drags or resizes itself from raw touch events and reports
 * changes through weakly held listeners. The picture is decoded from the file behind the URI at a
 * power-of-two sample size matched to the current size. It comes from the shared BitmapCache when
 * present, otherwise from a fresh low-priority thread running reloadImage. That thread decodes,
 * rotates per EXIF orientation, caches, and leaves the result in displayedBitmap, which
 * ImageApplyTask shows on the UI thread under this view's monitor. setImageUri must come before
 * loading, and nothing loads until setLoadDeferred(false).
 */
package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.prilalio.audionote.AudioNoteApplication;
import com.prilalio.audionote.lite.R;
import com.prilalio.util.BitmapCache;
import com.prilalio.util.ScreenMetrics;
import com.prilalio.util.SectionTimer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;

public class EditableImageView extends ViewGroup implements View.OnClickListener {
	/**
	 * Stored in place of a file that fails to decode, so the failure is cached too; ImageApplyTask
	 * spots it by identity and shows a translucent black background instead.
	 */
	static final Bitmap PLACEHOLDER = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	private static int instanceCount = 0;
	private BitmapCache bitmapCache;
	private float density;
	private int minWidth, minHeight;

	private Timer timer;

	ImageView imageView;
	private OutlineView overlay;

	private Button topLeftHandle;
	private Button bottomRightHandle;
	private Button deleteButton;
	private Button lockButton;
	/**
	 * Set on ACTION_DOWN when the press lands inside a handle's hit rect and cleared on up or
	 * cancel; top-left wins if both are set.
	 */
	private boolean resizingTopLeft, resizingBottomRight;

	private Uri imageUri;
	private boolean swapDimensions;

	private boolean editable = false;
	/**
	 * Held weakly, so a collected listener is just skipped; the referents are cast to
	 * OnPhotoChangedListener and PointTouchListener when fired.
	 */
	public WeakReference listener , moveListener;
	private boolean locked = false;
	/**
	 * Starts true, so loadImage does nothing until setLoadDeferred(false).
	 */
	boolean loadDeferred = true;
	/**
	 * Hand-off slot from the loader thread to ImageApplyTask: reloadImage returns at once while it
	 * is non-null, and the apply task resets it to null.
	 */
	Bitmap displayedBitmap = null;
	/**
	 * Touch point in view coordinates, non-null only during a gesture.
	 */
	private Point lastTouch;
	/**
	 * Bounds used for the last load; loadImage skips when they are unchanged, and clearImage
	 * empties them so the next load goes ahead.
	 */
	private Rect lastBounds = new Rect();
	private Thread loaderThread = null;
	
	/**
	 * Power of two computed by loadImage and doubled by reloadImage after each OutOfMemoryError;
	 * it also forms part of the cache key.
	 */
	private int sampleSize = 1;
	private int orientation;
	/**
	 * Null unless the EXIF orientation is a 90, 180 or 270 degree rotation.
	 */
	private Matrix rotationMatrix;
	private boolean overlayVisible = false;

	public EditableImageView(Context context, BitmapCache bitmapCache) {
		super(context);
		this.bitmapCache = bitmapCache;

		density = context.getResources().getDisplayMetrics().density;
		// Smallest size a resize may reach, 64 dp; at density 2 that is 128 px.
		minWidth = (int) (64 * density);
		minHeight = (int) (64 * density);

		imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView);
		
		
		// Configure outline overlay
		overlay = new OutlineView(context);
		overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		overlay.setVisibility(ViewGroup.INVISIBLE);
		addView(overlay);
		
		Button[] buttons;

		topLeftHandle = new Button(context);
		topLeftHandle.setBackgroundResource(R.drawable.button_resize);
		// Non-clickable, so the loop below gives it no click listener; onTouchEvent finds the
		// handles by hit rect instead.
		topLeftHandle.setClickable(false);

		bottomRightHandle = new Button(context);
		bottomRightHandle.setBackgroundResource(R.drawable.button_resize);
		bottomRightHandle.setClickable(false);

		deleteButton = new Button(context);
		deleteButton.setBackgroundResource(R.drawable.ic_delete);

		lockButton = new Button(context);
		lockButton.setBackgroundResource(R.drawable.button_unlocked);

		buttons = new Button[] {topLeftHandle, bottomRightHandle, deleteButton, lockButton};
		for (Button b : buttons) {
			b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			b.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// Only the delete and lock buttons get the listener.
			if (b.isClickable()) {
				b.setOnClickListener(this);
			}
			addView(b);
		}

		resizingTopLeft = false;
		resizingBottomRight = false;

		instanceCount ++;
	}
	
	// Shows the cached bitmap for the current size, or starts a background load
	private synchronized void loadImage() {
		int height = getHeight();
		int width = getWidth();
		if (lastTouch != null || height == 0 || width == 0) return; // Skip while moving or resizing (reloaded on touch-up)
		if (imageUri == null) {
			imageView.setImageURI(null);
			return;
		}
		if (loadDeferred) {
			return;
		}
		
		Rect newBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
		// Same bounds as the last load means the shown bitmap already fits, so there is no new
		// decode.
		if (newBounds.equals(lastBounds)) {
			return;
		}

		lastBounds = newBounds;
		Bitmap bitmap = null;
		// Check if we have already decoded this bitmap; if so use it
		try {


			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the file's dimensions, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUri.getPath(), opts);

			// For 90 and 270 degree photos the stored width and height are swapped so they match
			// the displayed orientation.
			if (swapDimensions) {
				int t = opts.outHeight;
				opts.outHeight = opts.outWidth;
				opts.outWidth = t;
			}
			
			// Average of the height and width ratios, rounded down to a power of two: a 4000x3000
			// file in a 1000x750 view gives 4, so sample size 4; an average of 3 gives log2 about
			// 1.58, truncated to 1, so 2; an average of 0.4 gives exponent -1, so 0.5, cast to 0
			// and raised to 1 below.
			float avgRatio = ((1.0f * opts.outHeight / height) + (1.0f * opts.outWidth / width)) / 2;
			sampleSize = (int) Math.pow(2d, (int) ( Math.log(avgRatio) / Math.log(2d)));
			sampleSize = Math.max(1, sampleSize);

			// Key is the file's last path segment plus the sample size, so each scale of a file is
			// cached separately.
			String cacheName = String.format(Locale.US, "%s.%d", imageUri.getLastPathSegment(), sampleSize);

			bitmap = bitmapCache.get(cacheName); 
		}catch(OutOfMemoryError oore) {
			imageView.setBackgroundColor(Color.argb(128, 0, 0, 0));
			imageView.setImageBitmap(null);
			AudioNoteApplication.reportOutOfMemory(oore);

			return;
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap); 
		} else {
			// Clears the old picture while the new one loads in the background.
			imageView.setImageBitmap(null);
			imageView.destroyDrawingCache();

			// Waits for the previous loader so only one thread decodes into displayedBitmap at a
			// time; this blocks the caller while it runs. wait releases this monitor, which the
			// loader needs to enter reloadImage.
			if (loaderThread != null && loaderThread.isAlive()) {
				try {
					while (loaderThread.isAlive()) wait(10);
				} catch (InterruptedException ie) {};
			}

			// Each cache miss starts a new thread; it blocks entering reloadImage until this
			// method returns and releases the monitor.
			loaderThread = new Thread(new ImageReloadTask(this));
			loaderThread.start();
		}
	}

	/**
	 * Runs on the loader thread and holds this view's monitor for the whole decode, so loadImage,
	 * clearImage, setLoadDeferred and ImageApplyTask wait until it finishes. Returns at once while
	 * a previous result still awaits applying.
	 */
	final synchronized void reloadImage() {
		// Run at low priority in the background so it doesn't drown out anything else
		if (displayedBitmap != null || imageView == null || bitmapCache == null || imageUri == null) return;

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		SectionTimer s = new SectionTimer("EditableImageView.reloadImage: " + imageUri.getLastPathSegment());
		
		// Read the image bounds and type first
		s.start("decode-dim");
		BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
		boundsOpts.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(imageUri.getPath(), boundsOpts);
		}catch(OutOfMemoryError oore){
			imageView.setBackgroundColor(Color.argb(128, 0, 0, 0));
			imageView.setImageBitmap(null);
			AudioNoteApplication.reportOutOfMemory(oore);
			return;
		}


		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (boundsOpts.outMimeType != null && boundsOpts.outMimeType.equals("image/jpeg")) {
			opts.inPreferredConfig = Bitmap.Config.RGB_565; // JPEGs don't support alpha channel
		}

		// Up to ten attempts; each OutOfMemoryError empties the whole cache and doubles
		// sampleSize, so from 1 the tries run 1, 2, 4 up to 512, and after the tenth failure
		// nothing is posted.
		int tryCount = 0;
		while(tryCount < 10) {
			try {
				// Set inside the loop so a doubled sampleSize takes effect on the retry.
				opts.inSampleSize = sampleSize;
				s.start("cache");
				// Must match the key built in loadImage; Locale.US keeps the digits ASCII.
				String cacheName = String.format(Locale.US, "%s.%d", imageUri.getLastPathSegment(), sampleSize);
				// Looked up again because the key may now carry a doubled sample size, or the
				// shared cache may have been filled since loadImage checked.
				displayedBitmap = bitmapCache.get(cacheName); 

				if (displayedBitmap == null) {
					s.start("decode");
					Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath(), opts);
					// A null decode becomes the placeholder, which is then cached and applied like
					// any result.
					bitmap = bitmap != null ? bitmap : PLACEHOLDER;

					s.stop();
					Thread.yield();

					// The placeholder is never rotated; createBitmap applies the EXIF rotation
					// with filtering, and the unrotated source is recycled at once.
					if (rotationMatrix != null && bitmap != PLACEHOLDER) {
						s.start("rotation");
						Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
						bitmap.recycle();
						bitmap = rotated;

						s.stop();
						Thread.yield();


						s.start("GC");
						System.gc(); // Free up the first bitmap
					}

					displayedBitmap = bitmap;
					// Cached under the key for the sample size that actually succeeded.
					bitmapCache.put(cacheName, bitmap);
				}

				s.start("post");

				// Views are updated on the UI thread, so the result is posted; the task cannot
				// apply it until this method returns and releases the monitor.
				imageView.post(new ImageApplyTask(this));

				return; 
			}catch(OutOfMemoryError oore) {
				bitmapCache.clear();

				sampleSize  *= 2;
				tryCount++;
			}
		}
	}

	public synchronized void clearImage() {
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView.destroyDrawingCache();
			// loadImage returns early on zero size, so this empty rect never equals bounds it
			// compares against, and the next load decodes again.
			lastBounds = new Rect();
		}
	}

	/**
	 * Reads the EXIF orientation to set rotationMatrix and swapDimensions and loads nothing
	 * itself. imageUri is assigned before the EXIF read, so it stays set even if that read throws
	 * IOException.
	 */
	public void setImageUri(Uri uri) throws IOException {
		this.imageUri = uri;
		
		ExifInterface exif = new ExifInterface(uri.getPath());
		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
		rotationMatrix = new Matrix();
		swapDimensions = false;
		
		// Only 90 and 270 degree turns swap dimensions; mirrored and other orientations fall to
		// default and get no matrix.
		switch(orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotationMatrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotationMatrix.setRotate(90);
			swapDimensions = true;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotationMatrix.setRotate(270);
			swapDimensions = true;
			break;
		default:
			rotationMatrix = null;
		}
	}

	public synchronized void setLoadDeferred(boolean deferred) {
		boolean currentlyDeferred = loadDeferred;
		loadDeferred = deferred;

		// Only a change of value acts: turning deferral on clears the image, turning it off loads
		// it; repeat calls do nothing.
		if (!currentlyDeferred && deferred) {
			clearImage();
		}else if(currentlyDeferred && !deferred) {
			loadImage();
		}
	}

	public int getOrientation() {
		return orientation;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;

		for (Button b : new Button[] {topLeftHandle, bottomRightHandle, deleteButton, lockButton}) {
			b.setVisibility(editable ? View.VISIBLE : View.GONE);
		}
		
		// ImageView.setAlpha(int) takes 0 to 255, so editable photos draw at 192, about
		// three-quarters opaque.
		imageView.setAlpha(editable ? 192 : 255);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		lockButton.setBackgroundResource(locked ? R.drawable.button_locked : R.drawable.button_unlocked);
	}

	public boolean isLocked() {
		return this.locked; 
	}

	public void setOverlayVisible(boolean visible) {
		if (overlayVisible != visible) {
			overlay.setVisibility(visible ? VISIBLE : INVISIBLE);
			overlayVisible = visible;
			invalidate();
		}
	}
	
	@Override
	public void onClick(View clicked) {
		performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		if (clicked == deleteButton) {
			((ViewGroup) getParent()).removeView(this);
			if (listener != null && listener.get() != null) {
				((OnPhotoChangedListener) listener.get()).onPhotoChanged(this);
			}
		} else if (clicked == lockButton) {
			setLocked(!this.locked);

			if (listener != null && listener.get() != null) {
				((OnPhotoChangedListener) listener.get()).onPhotoChanged(this);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;

		// Handles and delete button are 32 dp squares in the corners, the lock 40 dp wide; at
		// density 2 in a 200x150 view the bottom-right handle spans 136,86 to 200,150.
		int buttonSize =  (int) (32 * density);
		topLeftHandle.layout(
				0, 0,
				buttonSize, buttonSize);

		bottomRightHandle.layout(
				w - buttonSize, h - buttonSize,
				w, h);

		deleteButton.layout(
				w - buttonSize, 0,
				w, buttonSize);

		lockButton.layout(
				0, h - buttonSize,
				(int) (40 * density), h);
		
		imageView.layout(0, 0, w, h);
		overlay.setStrokeWidth(Math.round(ScreenMetrics.getScale() * 2));
		overlay.layout(0, 0, w, h);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Fires during drags too, but loadImage skips while lastTouch is set; the reload comes on
		// touch-up.
		loadImage();
	}

	@Override
	public boolean onTouchEvent (MotionEvent me) {
		if (timer != null) timer.cancel();
		timer = null;

		if (editable) {
			// ACTION_MASK strips the pointer index from multi-touch actions.
			switch (me.getAction()  & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.i("Photo", "DOWN");
				lastTouch = new Point((int) me.getX(), (int) me.getY());

				Rect buttonRect = new Rect();
				topLeftHandle.getHitRect(buttonRect);
				if (buttonRect.contains(lastTouch.x, lastTouch.y)) {
					resizingTopLeft = true;
				}

				bottomRightHandle.getHitRect(buttonRect);
				if (buttonRect.contains(lastTouch.x, lastTouch.y)) {
					resizingBottomRight = true;
				}

				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Passed up the hierarchy so ancestors such as a scrolling parent stop
				// intercepting the rest of this gesture.
				requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) me.getX() - lastTouch.x,
				dy = (int) me.getY() - lastTouch.y;

				if (resizingTopLeft) {
					// Clamped so the view keeps at least minWidth by minHeight.
					int newLeft = Math.min(getLeft() + dx, getRight() - minWidth);
					int newTop = Math.min(getTop() + dy, getBottom() - minHeight);

					layout(newLeft, newTop, getRight(), getBottom());

					// The origin moved by dx, dy, so the finger's local point is unchanged: a
					// finger moving from local 10,10 to 15,12 shifts left and top by 5 and 2 while
					// lastTouch stays 10,10.
					lastTouch = new Point((int) me.getX() - dx, (int) me.getY() - dy);
				}
				else if (resizingBottomRight) {
					int newRight = Math.max(dx + getRight(), getLeft() + minWidth);
					int newBottom = Math.max(dy + getBottom(), getTop() + minHeight);
					layout(getLeft(), getTop(), newRight, newBottom);
					
					// The origin stays put, so the current point becomes the new reference.
					lastTouch = new Point((int) me.getX(), (int) me.getY());
				}
				else {
					// Dragging moves all four edges; as with the top-left handle, lastTouch stays
					// at the same local point.
					layout(getLeft() + dx, getTop() + dy, getRight() + dx, getBottom() + dy);
					lastTouch = new Point((int) me.getX() - dx, (int) me.getY() - dy);
					// The move listener receives the finger's current point in this view's
					// coordinates.
					if (moveListener != null && moveListener.get()!=null) {
						
						((PointTouchListener) moveListener.get()).onPointTouched(this,new Point((int) me.getX(),(int) me.getY()));
					}
				}
				
				// Every move, drag or resize, notifies the change listener.
				if (listener != null && listener.get() != null) {
					((OnPhotoChangedListener) listener.get()).onPhotoChanged(this);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Log.i("Photo", "UP");
				lastTouch = null;
				
				// If we resized the photo, reload the image
				boolean shouldReload = resizingTopLeft || resizingBottomRight;

				resizingTopLeft = false;
				resizingBottomRight = false;

				// A plain drag keeps the size, so only resizes decode again.
				if (shouldReload) loadImage();
			}
		}
		// Consumes every event, even when not editable, so this view keeps receiving the whole
		// gesture.
		return true;
	}

	
}
