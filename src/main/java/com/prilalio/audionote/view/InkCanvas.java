package com.prilalio.audionote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.prilalio.audionote.AudioNoteApplication;
import com.prilalio.audionote.bookmarks.Stroke;
import com.prilalio.util.GeometryUtils;
import com.prilalio.util.ScreenMetrics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * View for drawing, selecting and erasing ink strokes.  Pen size and color are set by the owning
 * object.
 * <p/>
 * Ink strokes are stored in a list.  The caller should save them as needed.
 */
public class InkCanvas extends FrameLayout {

    private EditMode mode = EditMode.DRAW;

    private Paint inkPaint;
    private Paint selectPaint;
    private Paint boundsPaint;
    private Path drawPath;

    /**
     * The list of all strokes on the canvas.
     */
    private List<Stroke> strokes = new ArrayList<Stroke>();
    private Stroke currentStroke = null;

    /**
     * Our default stroke width.
     */
    private float strokeWidth = 2.0f;
    /**
     * Stroke color.
     */
    private int strokeColor = Color.BLACK;

    /**
     * The time of the current playback.  A negative value indicates that we are not playing or that
     * there's something wrong.
     */
    private long playbackTime = -1000L;

    /**
     * Color for strokes drawn near the current playback time.
     */
    private int highlightColor = Color.BLUE;

    /**
     * Points on the selection path.  This will be null if the selection isn't active.
     */
    private List<Point> selectPath = null;
    /**
     * The bounding box of the selection path.  This will be null if the selection isn't active.
     *
     * @see #selectPath
     */
    private Rect selectPathBounds;
    /**
     * Strokes that are currently selected.
     */
    private List<Stroke> selectedStrokes = new ArrayList<Stroke>();
    /**
     * Bounds of the selection box.
     */
    private Rect selectionBounds;

    /**
     * Rect and point used when moving the selection box.  These are in DP units
     */
    private Point dragAnchor = null;
    private Rect dragBounds;

    /**
     * Stroke points converted to pixels, one entry per stroke.
     */
    List<Point[]> cachedPoints;
    public WeakReference tapListenerRef;
    public WeakReference listenerRef;
    float cachedScale;
    private PathEffect dashEffect = new DashPathEffect(new float[]{5, 5}, 0);
    private final int selectHandleSize = 64;

    private final int snapDistance = 5;
    final float minStrokeWidth = 2.0f;
    /**
     * Whether or not we are doing playback.  This is used to optimize the onDraw and other
     * functions.
     */
    private boolean playbackActive = false;

    public InkCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Ink (pen)
        inkPaint = new Paint();
        inkPaint.setAntiAlias(true);
        inkPaint.setDither(false);
        inkPaint.setStyle(Paint.Style.STROKE);
        inkPaint.setStrokeJoin(Paint.Join.ROUND);
        inkPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPath = new Path();
        // Selection brush
        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setDither(false);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeJoin(Paint.Join.ROUND);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint.setColor(Color.GRAY);
        // Selection bounds/rectangle
        boundsPaint = new Paint(selectPaint);
        boundsPaint.setStrokeWidth(2.0f);
        boundsPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    /**
     * Erase, single point.  Strokes hit by the eraser are removed and the remaining runs of points
     * are added back as new strokes.
     */
    private boolean eraseAt(Point pDp, int eraseWidth) {
        Rect erase = GeometryUtils.rectBetween(pDp, pDp, eraseWidth);
        boolean changed = false;
        List<Stroke> removeList = new ArrayList<Stroke>(strokes.size());
        final int sSize = strokes.size();
        for (int sNdx = 0; sNdx < sSize; sNdx++) {
            Stroke s = strokes.get(sNdx);
            Stroke copyOfStroke = null;
            List pointsAdded = null;
            boolean strokeHit = false;
            if (Rect.intersects(erase, s.getBounds())) {
                for (Point strokePoint : s.points) {
                    if (erase.contains(strokePoint.x, strokePoint.y)) {
                        // Only the first entry is checked, so a stroke already added to removeList
                        // can be added again. removeAll drops every copy, so duplicates do no
                        // harm.
                        if (removeList.size() == 0 || removeList.get(0) != s) {
                            removeList.add(s);
                        }

                        // Each run of untouched points before an erased point becomes its own
                        // stroke. A run of one point is discarded rather than kept as a dot. For
                        // example, points a b X c d X e with X erased give the strokes [a b] and
                        // [c d], and e is dropped.
                        if (pointsAdded != null && pointsAdded.size() > 1) {
                            copyOfStroke = s.copy();
                            copyOfStroke.points = pointsAdded;
                            copyOfStroke.enableBoundsCache();
                            // New pieces are appended to the end of strokes while the loop runs.
                            // The loop bound sSize is fixed beforehand, so the pieces are not
                            // tested against this eraser point again.
                            strokes.add(copyOfStroke);
                            pointsAdded = null;
                            changed = true;
                        }
                        changed = true;
                        strokeHit = true;
                    } else {
                        if (pointsAdded == null) {
                            pointsAdded = new ArrayList<Point>(s.points.size());
                        }

                        pointsAdded.add(strokePoint);
                    }
                }
            }

            // This keeps the trailing run after the last erased point. A stroke that was not hit
            // keeps all its points and is not copied.
            if (strokeHit && pointsAdded != null && pointsAdded.size() > 1) {
                copyOfStroke = s.copy();
                copyOfStroke.points = pointsAdded;
                copyOfStroke.enableBoundsCache();
                strokes.add(copyOfStroke);
            }
        }
        if (changed) {
            // The removed originals leave cachedPoints out of line with strokes. Callers must call
            // refreshCache afterwards, as eraseTouch does.
            strokes.removeAll(removeList);
        }
        return changed;
    }

    /**
     * Erases strokes under the touched points of the event.
     */
    private boolean eraseTouch(int pointerNdx, MotionEvent event, int dpAdjust) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("onTouchEvent_delete\n");
        try {
            Rect invalidate = null;
            sb.append("touch.erase\n");
            boolean buttonErase = false;
            // The start point lies far from any real touch, so the first historical point always
            // passes the 10 DP spacing test.
            Point lastPt = new Point(-1000, -1000);
            Rect erase;
            boolean changed = false;
            Point pDp;
            sb.append("touch.history\n");
            for (int pos = 0; pos < event.getHistorySize(); pos++) {
                // Keep all the math DP since that's how we save it.  We only translate for touch events.
                pDp = new Point(ScreenMetrics.toDp((int) event.getHistoricalX(pointerNdx, pos), (int) event.getHistoricalY(pointerNdx, pos) + dpAdjust));
                // Skip points closer than 10 DP (Manhattan distance) to the last checked point
                if (Math.abs(pDp.x - lastPt.x) + Math.abs(pDp.y - lastPt.y) >= 10) {
                    // The eraser box is 20 units wide around the point, in DP, matching the stored
                    // stroke coordinates.
                    changed |= buttonErase = eraseAt(pDp, 20);
                    if (buttonErase) {
                        erase = GeometryUtils.rectBetween(pDp, pDp, 20);
                        if (invalidate == null) {
                            invalidate = erase;
                        } else {
                            invalidate.union(erase);
                        }
                    }
                    lastPt = pDp;
                }
            }
            sb.append("touch.now\n");
            // Check the final point
            pDp = new Point(ScreenMetrics.toDp((int) event.getX(pointerNdx), (int) event.getY(pointerNdx) + dpAdjust));
            changed |= buttonErase = eraseAt(pDp, 20);
            if (buttonErase) {
                erase = GeometryUtils.rectBetween(pDp, pDp, 20);
                if (invalidate == null) {
                    invalidate = erase;
                } else {
                    invalidate.union(erase);
                }
            }
            sb.append("touch.didErase\n");
            // changed will be true if ANY erase succeeded
            if (changed) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((OnSelectionChangedListener) listenerRef.get()).onClear();
                }
                refreshCache();
                // invalidate is only non-null here because changed implies at least one successful
                // erase, and each successful erase sets the rectangle.
                invalidate(ScreenMetrics.toPixelsRect(invalidate));
            }
            return true;
        } catch (NullPointerException npe) {
            // The step markers in sb show how far the handler got before the null pointer. They
            // are attached as the message of the rethrown exception.
            throw new RuntimeException(sb.toString(), npe);
        }
    }

    private void refreshCache() {
        cachedScale = ScreenMetrics.getVerticalScale();
        int size = strokes.size();
        // Ten spare slots leave room for strokes appended by drawTouch without the list growing.
        cachedPoints = new ArrayList<Point[]>(size + 10);
        for (Stroke s : strokes) {
            cachedPoints.add(ScreenMetrics.toPixelsArray(s.points));
        }
    }

    /**
     * Check if our cache scale is equal to the current scale.  If it isn't, we don't know anything
     * about our saved cache points and will need to rebuild.
     */
    private boolean isCacheValid() {
        // Rebuild when the vertical scale changed or when a stroke was added or removed without a
        // matching cache entry. cachedPoints is indexed in parallel with strokes, so a size
        // mismatch means an index could pick another stroke's points.
        if (cachedScale != ScreenMetrics.getVerticalScale() || cachedPoints.size() != strokes.size()) {
            return false;
        }
        return true;
    }

    public long strokeTimeAt(Point testPt) {
        Point pDp = ScreenMetrics.toDp(testPt);
        for (Stroke s : strokes) {
            // Strokes with a negative time were drawn while nothing was playing, so they are
            // skipped. The first matching stroke in list order wins, and -1000 means no stroke was
            // hit.
            if (s.timeMillis >= 0 && s.hitTest(pDp, 10)) {
                return s.timeMillis;
            }
        }
        return -1000L;
    }

    public List getStrokes() {
        return strokes;
    }

    public void setPlaybackTime(long milliseconds) {
        playbackTime = milliseconds;
        // Only draw if our playback is active
        if (playbackActive)
            invalidate();
    }

    public void setMode(EditMode mode) {
        this.mode = mode;

        // Reset selection
        selectPath = null;
        selectionBounds = null;
        selectedStrokes.clear();
        invalidate();
    }

    /**
     * Replaces the stroke list with the given one and clears the point cache.
     *
     * @param strokes List of strokes to use.
     */
    public void setStrokes(List strokes) {
        // The list is stored by reference, so later edits here are seen by the caller and edits by
        // the caller are seen here. The height is taken from DP bounds without scaling, plus a 20
        // unit margin.
        this.strokes = strokes;
        int height = 0;
        for (Stroke s : (List<Stroke>) strokes) {
            height = Math.max(s.getBounds().bottom, height);
        }
        // Clearing the cache instead of rebuilding it makes isCacheValid fail on the next draw if
        // strokes is not empty, and onDraw then rebuilds.
        setMinimumHeight(height + 20);
        // Refresh our cache
        if (cachedPoints != null) cachedPoints.clear();
    }

    /**
     * @param playbackActive Controls the state of playback.  Rendering active code can change based
     *                       on the state of playback.
     */
    public void setPlaybackActive(boolean playbackActive) {
        this.playbackActive = playbackActive;
        // Update our draw
        invalidate();
    }

    /**
     * Size of the selection path at the previous draw.
     */
    int prevPointCount = 0;

    /**
     * Adds the touched points to the current stroke, starting a new stroke on ACTION_DOWN and
     * finishing it on ACTION_UP or ACTION_CANCEL.
     */
    public boolean drawTouch(int pointerNdx, int maction, MotionEvent event, int dpAdjust) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("onTouchEvent_draw\n");
        try {
            Point currPt = null;
            Point pLast = null;
            Point firstPt = null;
            Point thisPt;
            sb.append("action_down\n");
            // A null currentStroke also starts a stroke. This lets a move arriving without a
            // preceding down, such as after a mode switch, still draw.
            if (maction == MotionEvent.ACTION_DOWN || currentStroke == null) {
                currentStroke = new Stroke(strokeWidth, strokeColor);
                currentStroke.timeMillis = playbackTime;
                strokes.add(currentStroke);
                // Keep cachedPoints index-aligned with strokes. The null entry marks the stroke as
                // still being drawn, and onDraw converts such a stroke on every pass and draws it
                // with straight lines.
                cachedPoints.add(null);
            }
            sb.append("points\n");
            if (currentStroke.points.size() > 0)
                pLast = currentStroke.points.get(currentStroke.points.size() - 1);
            int maxY = 0;

            for (int pos = 0; pos < event.getHistorySize(); pos++) {
                thisPt = currPt = new Point(ScreenMetrics.toDp((int) event.getHistoricalX(pointerNdx, pos), (int) event.getHistoricalY(pointerNdx, pos) + dpAdjust));
                if (firstPt == null) firstPt = thisPt;
                int size = currentStroke.points.size();
                // Consecutive duplicate points are skipped so the stroke keeps no zero-length
                // segments.
                if (size != 0 && currentStroke.points.get(size - 1).equals(thisPt.x, thisPt.y))
                    continue;
                currentStroke.points.add(thisPt);
                maxY = Math.max(maxY, (int) (thisPt.y + currentStroke.lineWidth));
            }

            // Check the final point.
            thisPt = new Point(ScreenMetrics.toDp((int) event.getX(pointerNdx), (int) event.getY(pointerNdx) + dpAdjust));
            // A null currPt, meaning no history, compares unequal, so the final point is always
            // added in that case.
            if (!thisPt.equals(currPt)) {
                currentStroke.points.add(thisPt);
            }

            maxY = Math.max(maxY, (int) (thisPt.y + currentStroke.lineWidth));
            sb.append("action_up\n");
            // Check if we are ending the path
            if (maction == MotionEvent.ACTION_UP || maction == MotionEvent.ACTION_CANCEL) {
                if (currentStroke != null) {
                    // Replace the placeholder cache entry of the finished stroke
                    cachedPoints.remove(cachedPoints.size() - 1);
                    if (currentStroke.points.size() == 0) {
                        // A stroke with no points is dropped from strokes as well, so both lists
                        // shrink by one and stay aligned.
                        strokes.remove(currentStroke);
                        currentStroke = null;
                    } else {
                        // after pen drop, strokes are in final form and only need to create bounds cache
                        currentStroke.enableBoundsCache();
                        cachedPoints.add(ScreenMetrics.toPixelsArray(currentStroke.points));
                        invalidate(ScreenMetrics.toPixelsRect(currentStroke.getBounds()));
                    }
                }

                // Issue the callback
                if (currentStroke != null && listenerRef != null && listenerRef.get() != null) {
                    List addItem = new ArrayList(1);
                    addItem.add(currentStroke);
                    ((OnSelectionChangedListener) listenerRef.get()).onAdd(addItem);
                }

                currentStroke = null;
            }
            sb.append("post\n");
            // Increase our minimum view height if we have to
            setMinimumHeight(Math.max(maxY, getHeight()));
            // Redraw only the box spanning the previous last point, the first new point and the
            // final point
            Rect bounds = new Rect(thisPt.x, thisPt.y, thisPt.x, thisPt.y);
            if (firstPt != null) bounds.union(firstPt.x, firstPt.y);
            if (pLast != null) bounds.union(pLast.x, pLast.y);
            // Expand our rectangle by the current stroke width so the whole line is redrawn
            int inflate = (int) Math.ceil(Math.max(2.0f, ScreenMetrics.toPixels(Math.round(strokeWidth), 0).x));
            invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(bounds), inflate));
            return true;
        } catch (NullPointerException npe) {
            throw new RuntimeException(sb.toString(), npe);
        }
    }

    /**
     * Generically handle touch events a caller might have and route them to the current mode.
     *
     * @param event      The received TouchEvent.
     * @param dpAdjust   Vertical offset in pixels added to the touch position (for example the
     *                   scroll position when inside a scroll view).
     * @param pointerNdx The index of the pointer we are supposed to use.
     * @return The result of the mode handler, or true if there was no event or an error occurred.
     */
    public boolean handleTouch(int pointerNdx, MotionEvent event, int dpAdjust) {
        if (event == null)
            return true;
        if (cachedPoints == null)
            // If this is first draw, we need to populate our cache.
            refreshCache();
        // The pointer-index bits are masked off. A secondary pointer going down or up is treated
        // like the primary one starting or ending a stroke; going down while a stroke is being
        // drawn, it continues that stroke.
        int maction = event.getAction() & MotionEvent.ACTION_MASK;
        // Check if we are starting a path
        if (maction == MotionEvent.ACTION_POINTER_DOWN)
            maction = currentStroke == null ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Check if we are ending the path
        else if (maction == MotionEvent.ACTION_POINTER_UP)
            maction = MotionEvent.ACTION_UP;

        try {
            switch (mode) {
                // PEN
                case DRAW:
                    return drawTouch(pointerNdx, maction, event, dpAdjust);

                case SELECT:
                    return selectTouch(pointerNdx, maction, event, dpAdjust);

                case ERASE:
                    return eraseTouch(pointerNdx, event, dpAdjust);
            }

        } catch (Exception e) {
            // Only the first failure in the process is reported, because errorCount is static.
            // Later failures are swallowed and the event is still reported as consumed.
            if (errorCount++ == 0) AudioNoteApplication.postError("InkCanvas.onTouchEvent", e);
        }
        return true;
    }

    private static int errorCount = 0;

    /**
     * The cache is left as it is. isCacheValid sees the size mismatch and rebuilds the cache on the
     * next draw.
     */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        selectPath = null;
        selectionBounds = null;
        selectedStrokes.clear();
        setMinimumHeight(0);
    }

    /**
     * Lasso selection of strokes and dragging of an existing selection.
     */
    public boolean selectTouch(int pointerNdx, int maction, MotionEvent event, int dpAdjust) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("onTouchEvent_select\n");
        try {
            sb.append("touch\n");
            // Check to see if we are starting a path
            if (maction == MotionEvent.ACTION_DOWN) {
                Log.i("InkCanvas->Select", "ACTION_DOWN");
                // If the user is trying to drag (i.e. they selected something and then clicked inside that square.)
                Point pDp = ScreenMetrics.toDp((int) event.getX(pointerNdx), (int) event.getY(pointerNdx) + dpAdjust);
                // Only reset if we aren't trying to strike inside the rect.
                boolean strikeThrough = true;
                // A down inside the current selection box starts a drag instead of a new lasso,
                // and the existing selectPath stays null.
                if (selectedStrokes.size() > 0 && selectionBounds.contains(pDp.x, pDp.y)) {
                    strikeThrough = false;
                    dragAnchor = pDp;
                }
                // Strike through
                if (strikeThrough) {
                    // Erase previous rect
                    if (selectionBounds != null) {
                        invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(selectionBounds), (int) boundsPaint.getStrokeWidth()));
                    }
                    // Reset selection
                    selectionBounds = null;
                    selectPath = new ArrayList<Point>(32);
                    selectPathBounds = null;
                    selectedStrokes.clear();
                    dragBounds = null;
                }
            }

            // If we don't have a select path, we must be dragging around a pre-defined selection rect
            if (selectPath != null) {
                sb.append("touch.draw\n");
                int pathInd = selectPath.size();
                Point prevPoint = null;
                Point thisPt = null;
                Point firstPt = null;
                for (int pos = 0; pos < event.getHistorySize(); pos++) {
                    thisPt = new Point(ScreenMetrics.toDp((int) event.getHistoricalX(pointerNdx, pos), (int) event.getHistoricalY(pointerNdx, pos) + dpAdjust));
                    // If this is the first point, keep it since we need it
                    if (firstPt == null) firstPt = thisPt;
                    // Only keep points more than 10 DP (Manhattan distance) from the last kept point
                    if (prevPoint == null || Math.abs(thisPt.x - prevPoint.x) + Math.abs(thisPt.y - prevPoint.y) > 10) {
                        selectPath.add(thisPt);
                        if (selectPathBounds == null) {
                            selectPathBounds = new Rect(thisPt.x, thisPt.y, thisPt.x, thisPt.y);
                        } else {
                            selectPathBounds.union(thisPt.x, thisPt.y);
                        }
                        prevPoint = thisPt;
                    }
                }

                // Check the final point
                Point endPt = new Point(ScreenMetrics.toDp((int) event.getX(pointerNdx), (int) event.getY(pointerNdx) + dpAdjust));
                // A null thisPt, meaning no history, compares unequal, so the end point is always
                // kept in that case.
                if (!endPt.equals(thisPt)) {
                    selectPath.add(endPt);
                    if (selectPathBounds == null) {
                        selectPathBounds = new Rect(endPt.x, endPt.y, endPt.x, endPt.y);
                    } else {
                        selectPathBounds.union(endPt.x, endPt.y);
                    }
                }
                // Draw
                invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(GeometryUtils.rectBetween(firstPt, endPt)), (int) selectPaint.getStrokeWidth()));

                // Check if the path grew
                if (selectPath.size() - pathInd > 0) {
                    sb.append("touch.draw/select\n");
                    selectedStrokes.clear();
                    selectionBounds = null;
                    // Repaint the whole path area so no stroke is missed
                    invalidate(ScreenMetrics.toPixelsRect(selectPathBounds));
                }

                // Only continue when the pen has been lifted
                if (maction != MotionEvent.ACTION_UP && maction != MotionEvent.ACTION_CANCEL) {
                    return true;
                }

                sb.append("touch.up\n");
                if (selectPath.size() > 1) {
                    int inflate = (int) (selectPaint.getStrokeWidth() + 0.5);
                    invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(selectPathBounds), inflate));

                    for (int ndx = 0; ndx < strokes.size(); ndx++) {
                        Stroke s = strokes.get(ndx);
                        // Quick bounds test first, then check the stroke against the path itself
                        if (selectPathBounds.contains(s.getBounds())) {
                            if (s.isEnclosedBy(selectPath)) {
                                selectedStrokes.add(s);
                            }
                        }
                    }
                }

                selectPath = null;
                selectPathBounds = null;

                if (selectedStrokes.size() > 0) {
                    // Selection bounds are in DP units
                    selectionBounds = selectedStrokes.get(0).getBounds();
                    for (int ndx = 1; ndx < selectedStrokes.size(); ndx++) {
                        selectionBounds.union(selectedStrokes.get(ndx).getBounds());
                    }
                    // Grow the bounds to hold a handle-sized square around the center
                    Point selectHandleSizePs = ScreenMetrics.densityToDp(new Point(selectHandleSize, selectHandleSize));
                    // This makes the box at least as large as the handle size around its center,
                    // so a tiny selection still leaves room to touch and drag it. For example, a
                    // 10x10 box with a 64-unit handle grows to about 64x64.
                    selectionBounds.union(
                            Math.round(selectionBounds.exactCenterX() - selectHandleSizePs.x / 2),
                            Math.round(selectionBounds.exactCenterY() - selectHandleSizePs.y / 2),
                            Math.round(selectionBounds.exactCenterX() + selectHandleSizePs.x / 2),
                            Math.round(selectionBounds.exactCenterY() + (selectHandleSizePs.y / 2))
                    );
                }
                return true;
            }

            sb.append("touch.move\n");
            // check if we are in drag mode

            if (dragAnchor == null || selectionBounds == null) {
                return true;
            }

            // Invalidate the current rect (PS)
            if (dragBounds != null) {
                invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(dragBounds), (int) (boundsPaint.getStrokeWidth() + 0.5)));
            }
            // Drag the selection
            Point cDp = ScreenMetrics.toDp(Math.round(event.getX(pointerNdx)), Math.round(event.getY(pointerNdx) + dpAdjust));

            // Move the selection bounds
            int offsetX = cDp.x - dragAnchor.x;
            int offsetY = cDp.y - dragAnchor.y;
            // The drag rectangle is the selection box moved by the finger's offset from the
            // anchor, both in DP.
            dragBounds = new Rect(selectionBounds.left + offsetX, selectionBounds.top + offsetY, selectionBounds.right + offsetX, selectionBounds.bottom + offsetY);

            // Invalidate the current rect (PS)
            invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(dragBounds), (int) (boundsPaint.getStrokeWidth() + 0.5)));

            // User stopped dragging.  Now, move the points which are selected
            if (maction == MotionEvent.ACTION_UP || maction == MotionEvent.ACTION_CANCEL) {
                invalidate(GeometryUtils.inflate(ScreenMetrics.toPixelsRect(selectionBounds), (int) (boundsPaint.getStrokeWidth() + 0.5)));
                // Move points
                for (int ndx = 0, size = strokes.size(); ndx < size; ndx++) {
                    Stroke s = strokes.get(ndx);
                    // Only the cache entries of moved strokes are replaced, at the same index,
                    // which keeps the two lists aligned.
                    if (selectedStrokes.contains(s)) {
                        s.translate(offsetX, offsetY);
                        cachedPoints.set(ndx, ScreenMetrics.toPixelsArray(s.points));
                    }
                }

                // Rebuild the selection bounds (in DP units)
                selectionBounds = selectedStrokes.get(0).getBounds();
                for (int ndx = 1; ndx < selectedStrokes.size(); ndx++) {
                    selectionBounds.union(selectedStrokes.get(ndx).getBounds());
                }

                // Grow the bounds to hold a handle-sized square around the center
                Point selectHandleSizePs = ScreenMetrics.densityToDp(new Point(selectHandleSize, selectHandleSize));
                selectionBounds.union(
                        Math.round(selectionBounds.exactCenterX() - selectHandleSizePs.x / 2),
                        Math.round(selectionBounds.exactCenterY() - selectHandleSizePs.y / 2),
                        Math.round(selectionBounds.exactCenterX() + selectHandleSizePs.x / 2),
                        Math.round(selectionBounds.exactCenterY() + (selectHandleSizePs.y / 2))
                );

                dragBounds = null;
                // Fire callback after everything else is updated
                if (listenerRef != null && listenerRef.get() != null) {
                    ((OnSelectionChangedListener) listenerRef.get()).onRemove(selectedStrokes);
                }
            } else {
                // Report the drag position in pixels
                if (tapListenerRef != null && tapListenerRef.get() != null) {
                    ((PointTouchListener) tapListenerRef.get()).onPointTouched(this, ScreenMetrics.toPixels(cDp));
                }
            }
            return true;
        } catch (NullPointerException npe) {
            throw new RuntimeException(sb.toString(), npe);
        }
    }

    public EditMode getMode() {
        return mode;
    }

    /**
     * Finds the top, in pixels, of the highest stroke near the current playback time.
     *
     * @return The top of that stroke, or -1 if there is none.
     */
    public int highlightedTop() {
        float scale = ScreenMetrics.getVerticalScale();
        int top = Integer.MAX_VALUE;
        for (Stroke s : strokes) {
            // See if inside window
            boolean inWindow = playbackTime >= 0 && s.timeMillis >= 0 &&
                    playbackTime > s.timeMillis - 250 &&
                    playbackTime < s.timeMillis + 1000 * 3;

            if (inWindow) {
                // Stroke bounds are in DP and are scaled to pixels with the vertical scale.
                top = Math.min(top, (int) (s.getBounds().top * scale));
            }
        }
        return top == Integer.MAX_VALUE ? -1 : top;
    }

    /**
     * @param canvas Canvas on which to draw.  Clip bounds must be valid
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Make sure we have a valid cache
        if (!isCacheValid()) refreshCache();
        final float scale = ScreenMetrics.getScale();
        // Only test strokes against the selection path when the path grew since the last draw;
        // otherwise use the selectedStrokes member variable.
        boolean selectPathChanged = (selectPath != null && selectPath.size() > prevPointCount);
        // This is recorded on every draw, so the next draw re-tests only when points were added
        // since this one.
        prevPointCount = (selectPath != null ? selectPath.size() : 0);
        canvas.getClipBounds(clipBounds);
        Rect clip = ScreenMetrics.toDpRect(clipBounds);
        // Draw our strokes
        final int sSize = strokes.size();
        for (int ndx = 0; ndx < sSize; ndx++) {
            Stroke s = strokes.get(ndx);
            // The clip is converted to DP so it can be compared with the stored stroke bounds, and
            // strokes outside it are skipped.
            if (!Rect.intersects(clip, s.getBounds())) {
                // The stroke is NOT in view.  We can short-circuit this stroke
                continue;
            }

            // See if inside window
            boolean inWindow = playbackActive && playbackTime >= 0 && s.timeMillis >= 0 &&
                    playbackTime > s.timeMillis - 250 &&
                    playbackTime < s.timeMillis + 1000 * 3;

            // Draw the strokes as normal (fully opaque) or highlighted
            inkPaint.setColor(inWindow ? highlightColor : Color.argb(255, Color.red(s.color), Color.green(s.color), Color.blue(s.color)));
            float pixelWidth = s.lineWidth * scale;
            // Lines thinner than 2 pixels are widened to 2 so they remain visible.
            if (pixelWidth < 2) {
                pixelWidth = 2;
            }
            inkPaint.setStrokeWidth(pixelWidth);

            boolean selected = false;

            if (mode == EditMode.SELECT) {
                if (selectPathChanged) {
                    // Quick bounds test first, then check the stroke against the path itself
                    Rect bounds = s.getBounds();
                    // selectPathBounds is non-null here because selectPathChanged requires a path
                    // with at least one point, and every point added also sets the bounds.
                    selected = selectPathBounds.contains(bounds) && s.isEnclosedBy(selectPath);

                    // Expand our selection bounds rectangle
                    if (selected) {
                        if (selectionBounds == null) {
                            selectionBounds = new Rect(bounds);
                        } else {
                            selectionBounds.union(bounds);
                        }
                    }
                } else {
                    selected = selectedStrokes.contains(s);
                }
            }

            inkPaint.setPathEffect(selected ? dashEffect : null);

            // A null cache entry belongs to a stroke still being drawn; convert it now and draw
            // plain lines for it
            Point[] cached = cachedPoints.get(ndx);
            boolean hasCache = true;
            if (cached == null) {
                hasCache = false;
                cached = ScreenMetrics.toPixelsArray(s.points);
            }

            // Draw all the points in this path
            if (cached.length > 0) {
                // MOVE to the first point of this line
                Point pLast = cached[0];
                Point p2 = null;
                drawPath.reset();
                drawPath.moveTo(pLast.x, pLast.y);
                int size = cached.length;
                // Angle of the previous segment
                double p2Seg = Double.MIN_VALUE;
                Point currPt = null;
                boolean multiPoint = false;
                // Angle carried over from the previous iteration
                double p1Seg = Double.MIN_VALUE;
                for (int pts = 1; pts < size; pts++) {
                    p2 = cached[pts];
                    // Get the delta between points - used to tell if the two points are the same
                    // and to decide whether to smooth
                    int ldx = p2.x - pLast.x;
                    int ldy = p2.y - pLast.y;
                    // Update our point flag based on this.
                    multiPoint |= (ldx != 0 || ldy != 0);

                    // Angle of the next segment
                    double currSeg;
                    if (pts + 1 < size) {
                        currPt = cached[pts + 1];
                        if (p1Seg != Double.MIN_VALUE)
                            p2Seg = p1Seg;
                        currSeg = Math.atan2(currPt.y - p2.y, currPt.x - p2.x);
                    } else {
                        currSeg = p2Seg;
                        p2Seg = p1Seg;
                    }

                    if (hasCache) {
                        // Points more than 5 pixels apart on either axis
                        boolean sticky = ldx > 5 || ldx < -5 || ldy > 5 || ldy < -5;
                        // Angle change between segments
                        boolean sharpCorner = p2Seg != Double.MIN_VALUE && (Math.abs((currSeg - p2Seg) % Math.PI) > (Math.PI / 2));
                        boolean realCorner = sharpCorner && (Math.abs((currSeg - p2Seg) % Math.PI) > (Math.PI * 1.25));

                        // Points that are neither far apart nor at a corner are skipped. pLast
                        // stays where it is, so the next curve starts from the earlier point.
                        if (sticky || sharpCorner || realCorner) {
                            // Curve to the midpoint using the last point as control point
                            drawPath.quadTo(pLast.x, pLast.y, (pLast.x + p2.x) / 2, (pLast.y + p2.y) / 2);

                            if (realCorner) {
                                // Also curve around the corner through the next point
                                drawPath.quadTo(p2.x, p2.y, (currPt.x + p2.x) / 2, (p2.y + currPt.y) / 2);
                                // The next point has just been processed, so skip it
                                pts++;
                                p2 = currPt;
                            }
                            // We will connect from the last point we generated
                            pLast = p2;

                            p2Seg = currSeg;
                        }
                    } else {
                        drawPath.lineTo(p2.x, p2.y);
                        pLast = p2;
                    }
                    p1Seg = p2Seg;
                    p2Seg = currSeg;
                }

                // Complete the drawing
                if (p2 != null) {
                    // The path always ends with a straight line to the last point, because the
                    // curves above stop at midpoints.
                    drawPath.lineTo(p2.x, p2.y);
                }
                // A stroke whose points all coincide would give an empty path, so it is drawn as a
                // single dot.
                if (!multiPoint) {
                    canvas.drawPoint(pLast.x, pLast.y, inkPaint);
                } else {
                    canvas.drawPath(drawPath, inkPaint);
                }
            }
        }

        // Now, draw the selection path if one exists.
        if (selectPath != null) {
            ListIterator li = selectPath.listIterator();
            Point p1;
            if (li.hasNext()) {
                Point p2 = null;
                p1 = ScreenMetrics.toPixels((Point) li.next());
                // Move to first point in path
                drawPath.reset();
                drawPath.moveTo(p1.x, p1.y);
                while (li.hasNext()) {
                    p2 = ScreenMetrics.toPixels((Point) li.next());
                    float ldx = Math.abs(p2.x - p1.x);
                    float ldy = Math.abs(p2.y - p1.y);
                    // Because ldx and ldy are absolute values, the negative checks never hold. The
                    // test is just a spacing of 5 pixels on either axis.
                    if (ldx >= 5 || ldy >= 5 || ldx < -5 || ldy < -5) {
                        drawPath.quadTo(p1.x, p1.y, (p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
                        p1 = p2;
                    }
                }
                if (p2 != null)
                    drawPath.lineTo(p2.x, p2.y);
                // We just create the path in actual pixel space, so just draw it
                canvas.drawPath(drawPath, selectPaint);
            }
        }

        // Draw the current selection box
        if (selectPath == null && selectedStrokes.size() > 0) {
            Rect r = ScreenMetrics.toPixelsRect(selectionBounds);
            canvas.drawRect(r, boundsPaint);
            // If our selection rect is being dragged, then we need to draw that too
            if (dragBounds != null) {
                r = ScreenMetrics.toPixelsRect(dragBounds);
                canvas.drawRect(r, boundsPaint);
            }
        }
    }

    // Reused by onDraw for the clip bounds
    Rect clipBounds = new Rect();

    /**
     * Makes the measured height at least as tall as the lowest stroke plus a margin.
     *
     * @param widthMeasureSpec  Width measure spec.
     * @param heightMeasureSpec Height measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newHeight = 0;
        for (Stroke s : strokes) {
            newHeight = Math.max(newHeight, s.getBounds().bottom);
        }
        // Set the measured height to be the largest height of any point
        this.setMeasuredDimension(this.getMeasuredWidth(), Math.max(getMeasuredHeight(), Math.round(newHeight * ScreenMetrics.getVerticalScale()) + 20));
    }

    /**
     * Updates the selection paint and dash effects to the current screen scale.
     *
     * @param w    Current width.
     * @param h    Current height.
     * @param oldw Old width.
     * @param oldh Old height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final float currentDensity = ScreenMetrics.getScale();
        // The lasso line and dashes scale with screen density so they look the same size on every
        // display.
        selectPaint.setStrokeWidth(3.0f * currentDensity);
        selectPaint.setPathEffect(new DashPathEffect(new float[]{10.0F * currentDensity, 10.0F * currentDensity}, 0.0F));
        dashEffect = new DashPathEffect(new float[]{5 * currentDensity, 5 * currentDensity}, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(0, event, 0);
    }
}
