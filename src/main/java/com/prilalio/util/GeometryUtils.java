/*
 * Integer geometry helpers: a point's distance from a segment, and rectangles that bound two
 * points or grow a rect on every side.
 */
package com.prilalio.util;

import android.graphics.Point;
import android.graphics.Rect;

public class GeometryUtils {

    public static final Rect EMPTY_RECT = new Rect(-1, -1, -1, -1);

    // Find distance point p is from a line defined by points a and b
    public static double distanceFromLine(Point p, Point a, Point b) {
        // Makes a the origin; the new Points leave the caller's arguments unchanged.
        p = new Point(p.x - a.x, p.y - a.y);
        b = new Point(b.x - a.x, b.y - a.y);
        double c1 = Math.atan2(b.y, b.x), c2 = Math.atan2(p.y, p.x);
        double len1 = Math.sqrt(p.x * p.x + p.y * p.y), len2 = Math.sqrt(b.x * b.x + b.y * b.y);
        // Rotating by b's angle makes x the rounded projection of p along a-b and y its rounded
        // offset across it; e.g. a=(0,0), b=(10,0), p=(5,3) give x=5, y=3, so 3 is returned.
        int x = (int)Math.round(Math.cos(c2 - c1) * len1);
        int y = (int)Math.round(Math.sin(c2 - c1) * len1);
        if (x > 0 && x < len2) {
            return (y > 0) ? y : -y;
        }
        // Outside the segment the distance from a is returned, e.g. 12 for p=(12,0) above.
        return len1;
    }

    public static Rect rectBetween(Point p1, Point p2) {
        return rectBetween(p1, p2, 0);
    }

    /**
     * Both null gives null, and one null gives a rectangle at the other point; e.g. (5,2) and
     * (1,8) with scale 3 give left -2, top -1, right 8, bottom 11.
     */
    public static Rect rectBetween(Point p1, Point p2, int scale) {
        if (p1 == null && p2 == null)
            return null;
        if (p1 == null)
            p1 = p2;
        if (p2 == null)
            p2 = p1;
        int x = Math.min(p1.x, p2.x);
        int y = Math.min(p1.y, p2.y);
        // w and h hold the right and bottom edges, not sizes.
        int w = Math.max(p1.x, p2.x);
        int h = Math.max(p1.y, p2.y);

        Rect r = new Rect(x - scale, y - scale, w + scale, h + scale);
        return r;
    }

    /**
     * Returns a new rect grown by chex on each side; a negative chex shrinks it.
     */
    public static Rect inflate(Rect rect, int chex) {
        return new Rect(rect.left - chex, rect.top - chex, rect.right + chex, rect.bottom + chex);
    }

}
