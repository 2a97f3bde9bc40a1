/*
 * Converts between design units and screen pixels through process-wide static state. init reads
 * the display metrics, picks a design width of 320 or 768 from the screen size, and sets density
 * so that designWidth units span the screen width; verticalScale starts out equal to it. Every
 * conversion multiplies or divides by these two factors, so init must run first: before it both
 * are 0, toPixels returns zeros and toDp divides by zero.
 */
package com.prilalio.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.List;

public class ScreenMetrics {

    private static int designWidth = 768; // dp
    private static DisplayMetrics metrics;
    private static int widthDp; //dp
    private static float density;
    private static float verticalScale;
    private static boolean largeScreen;

    public static int getDesignWidth() {
        return designWidth;
    }

    public static Point toPixels(int x, int y) {
        return new Point(Math.round(x * density), Math.round(y * verticalScale));
    }

    public static Point toPixels(Point p) {
        return toPixels(p.x, p.y);
    }

    public static Rect toPixelsRect(int left, int top, int right, int bottom) {
        Rect r = new Rect(Math.round(left * density),
                          Math.round(top * verticalScale),
                          Math.round(right * density),
                          Math.round(bottom * verticalScale));
        return r;
    }

    public static Rect toPixelsRect(Rect rect) {
        return toPixelsRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * init resets verticalScale to density, so a value set here lasts only until the next init.
     */
    public static void setVerticalScale(float scale) {
       ScreenMetrics.verticalScale = scale;
    }

    public static void init(Context ctx) {
        metrics = ctx.getResources().getDisplayMetrics();
        // Width in whole dp, e.g. 1080 px at density 2.625 gives 411.
        widthDp = (int)(metrics.widthPixels/metrics.density);
        int smallestWidth = Math.min((int)(metrics.heightPixels/metrics.density), widthDp);
        largeScreen = false;
        if (smallestWidth >= 600) {
            // 600+ dp = tablet; use 768 design width
            largeScreen = true;
            designWidth = 768;
        } else if (widthDp >= 500) {
            // 500+ dp = large phone; use tablet design width
            designWidth = 768;
        }
        else {
            // use phone design width
            designWidth = 320;
        }
        // Pixels per design unit: for 411 dp, designWidth is 320 and density is about 3.37, so 320
        // units span about 1079 px.
        density = metrics.density * widthDp / designWidth;
        verticalScale = density;
    }

    /**
     * Elements must be Points; each is scaled into a new Point.
     */
    public static Point[] toPixelsArray(List ptsList ) {
        Point[] pts = new Point[ptsList.size()];
        for (int i = 0; i < pts.length; ++i) {
            Point p = (Point)ptsList.get(i);
            pts[i] = new Point((int)(p.x * density + .5),
            			(int)(p.y * verticalScale + .5));
        }
        return pts;
    }

    public static float getScale() {
        return density;
    }

    public static Point toDp(int x, int y) {
        // Inverse of toPixels, rounding each coordinate on its own.
        Point p = new Point(Math.round(x / density), Math.round(y / verticalScale));
        return p;
    }

    public static Point toDp(Point p) {
        return toDp(p.x, p.y);
    }

    public static Rect toDpRect(int left, int top, int right, int bottom) {
        Rect r = new Rect(Math.round(left / density),
                          Math.round(top / verticalScale),
                          Math.round(right / density),
                          Math.round(bottom / verticalScale));
        return r;
    }

    public static Rect toDpRect(Rect rect) {
        return toDpRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static float getVerticalScale() {
        return verticalScale;
    }

    public static Point densityToDp(Point p) {
        // Takes Android dp, scales it to pixels with the system density, then to design units;
        // e.g. 100 dp at 2.625 is 263 px, about 78 units.
        return toDp(new Point(Math.round(p.x * metrics.density), Math.round(p.y * metrics.density)));
    }

	public static boolean isLargeScreen() {
		return largeScreen;
	}

}
