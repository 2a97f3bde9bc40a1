/*
 * Holds one pen stroke as a list of integer points plus width, colour, time, z-order, and an
 * optional cached bounding box. Strokes come from plist-style XML in two layouts. parseBrief reads
 * the comma-packed "metaStr"/"ptsStr" form that appendXml writes, and parseFull reads separate
 * keyed values. Both parsers turn on the bounds cache, so scale and translate must drop the cache
 * and restore it around any change to the points. The rest of the code reads getBounds for hit
 * tests, XML output and grouping, and isEnclosedBy keeps state between calls to test a lasso
 * polygon that grows point by point.
 */
package com.prilalio.audionote.bookmarks;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.prilalio.util.GeometryUtils;
import com.prilalio.util.IntParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stroke {
	public List<Point> points;
	public boolean     highlighted = false;
	public float       lineWidth = 2;
	public int         color = 0xff000000;
	/**
	 * Defaults to -1000 ms, which is -1 second once appendXml divides by 1000.
	 */
	public long        timeMillis = -1 * 1000;
	public int         zIndex = 0;
	/**
	 * Counts consecutive repeated points that parseBrief dropped.
	 */
	public int         duplicatePoints = 0;
	private boolean    cacheBounds = false;
	private Rect       cachedBounds = null;
	/**
	 * The polygon isEnclosedBy last saw, compared by reference, together with its size then and
	 * whether every point was inside it.
	 */
	private List       lastPolygon = null;
	private int        lastPolygonSize = -1;
	private boolean    insidePolygon = false;
	
	/**
	 * Shared by all strokes; StrokeGroup.groupStrokes raises it and takes the next value for
	 * strokes whose zIndex is -1.
	 */
	public static int maxZIndex = 0;

	private Stroke() {
		points = new ArrayList(56);
	}
	
	public Stroke(float lineWidth, int color) {
		super();
		this.lineWidth = lineWidth;
		this.color = color;
		points = new ArrayList(56);
	}
	
	private Stroke(int numPoints) {
		points = new ArrayList(numPoints);
	}

	/**
	 * Walks the dict's children as key/value pairs: a "key" element sets key, the next non-text
	 * element sets value, and once both are set the pair is used and both are cleared. Returns
	 * null when the dict yields no points.
	 */
	public static Stroke parseBrief(Node dictNode) {
		String key = null;
		String value = null;
		NodeList subNodes = dictNode.getChildNodes();
		int subLen = subNodes.getLength();

		Stroke s = null;
		for (int i = 0; i < subLen; i++) {
			Node pairNode = subNodes.item(i);
			String pairTag = pairNode.getNodeName();
			if (pairTag.equals("key")) {
				key = pairNode.getFirstChild().getNodeValue();
			}
			else if (!pairTag.equals("#text")) {
				if (pairTag.equals("false") || pairTag.equals("true") || pairTag.equals("array") || pairTag.equals("dict")) {
					value = pairNode.getNodeName();
				} else {
					value = pairNode.getFirstChild().getNodeValue();
				}
			}
			
			if (key != null && value != null) {

				if (key.equals("metaStr")) {
					if (s == null) s = new Stroke();
					String[] fields = value.split(",");
					// The metaStr fields are positional, matching appendXml: 4 is time in seconds,
					// 6 line width, 7 z-index, and 8 to 11 are red, green, blue and alpha as 0..1
					// fractions.
					s.timeMillis = (long) (Float.parseFloat(fields[4]) * 1000.0f);
					s.lineWidth = Float.parseFloat(fields[6]);
					s.zIndex = IntParser.parseInt(fields[7]);
					float red = Float.parseFloat(fields[8]);
					float green = Float.parseFloat(fields[9]);
					float blue = Float.parseFloat(fields[10]);
					float alpha = Float.parseFloat(fields[11]);
			    	// The casts truncate, so 0.5 gives 127 here, while parseFull rounds it to 128.
			    	s.color = Color.argb((int) (alpha * 255),(int) (red * 255), (int) (green * 255), (int) (blue * 255));
				} 
				else if (key.equals("ptsStr")) {
					String[] fields = value.split(",");
					// Sized from the field count only when ptsStr comes before metaStr; otherwise
					// the default capacity of 56 is used.
					if (s == null) s = new Stroke(fields.length/2);
				    int lastx = -1;
				    int lasty = -1;
					// Stepping while j < length-1 ignores a lone trailing field. For "3,4,3,4,5,6"
					// it keeps (3,4) and (5,6) and counts one duplicate.
					for (int j = 0; j < fields.length - 1; j += 2) {
					   Point p = new Point(IntParser.parseInt(fields[j]), IntParser.parseInt(fields[j + 1]));
					   if (p.x != lastx || p.y != lasty) {
						   s.points.add(p);
					   	   lastx = p.x;
					   	   lasty = p.y;
					   } else {
					   	   s.duplicatePoints++;
					   }
					}
				}

				key = null;
				value = null;
			}
		}

		if (s != null) {
			if (s.points.size() == 0) s = null;
			else { 
				s.enableBoundsCache();
			}
		}
		
		return s;
	}
	
	public static Stroke parseFull(Node dictNode) {
		String key = null;
		String value = null;
		float red = -1;
		float green = -1;
		float blue = -1;
		float alpha = -1;
		
		NodeList subNodes = dictNode.getChildNodes();
		int subLen = subNodes.getLength();

		Stroke s = null;
		for (int i = 0; i < subLen; i++) {
			Node pairNode = subNodes.item(i);
			String pairTag = pairNode.getNodeName();
			if (pairTag.equals("key")) {
				key = pairNode.getFirstChild().getNodeValue();
			}
			else if (!pairTag.equals("#text")) {
				// An "array" takes its tag name as the value, like "true" and "false", so the
				// pair completes however its elements are laid out, empty or not.
				if (pairTag.equals("false") || pairTag.equals("true") || pairTag.equals("array")) {
					value = pairNode.getNodeName();
				} else {
					value = pairNode.getFirstChild().getNodeValue();
				}
			}
			
			if (key != null && value != null) {
				// lineWidth -1 marks that no width was read.
				if (s == null) { s = new Stroke(); s.lineWidth = -1; }

				if (key.equals("timecode")) {
					s.timeMillis = (long) (Float.parseFloat(value) * 1000.0f);
				}
				else if (key.equals("points")) {
					// The array holds flat x,y floats; intValue truncates each one toward zero.
					List points = Note.parseTypedList(Float.class, pairNode);
					for (int j = 0; j < points.size(); j += 2) {
						s.points.add(new Point(((Float)points.get(j)).intValue(), ((Float)points.get(j+1)).intValue()));
					}
				} else if (key.equals("zindex")) {
					s.zIndex = Integer.parseInt(value);
				} else if (key.equals("lineWidth")) {
					s.lineWidth = Float.parseFloat(value);
				} else if (key.equals("red")) {
					red = Float.parseFloat(value);
				} else if (key.equals("green")) {
					green = Float.parseFloat(value);
				} else if (key.equals("blue")) {
					blue = Float.parseFloat(value);
				} else if (key.equals("alpha")) {
					alpha = Float.parseFloat(value);
				}

				key = null;
				value = null;
			}
		}

		// Colour is replaced only when all four components were read, since each one starts at -1.
		if (s != null && alpha >= 0 && red >= 0 && green >= 0 && blue >= 0) {
			s.color = Color.argb(Math.round(255 * alpha), Math.round(255 * red), Math.round(255 * green), Math.round(255 * blue));
		}

		if (s != null) {
			if (s.points.size() == 0) s = null;
			else {
				s.enableBoundsCache();
			}
		}
		
		return s;
	}

	/**
	 * Copies width, colour, time and z-order only; the new stroke has no points.
	 */
	public Stroke copy() {
		Stroke s = new Stroke(this.lineWidth, this.color);
		s.timeMillis = this.timeMillis;
		s.zIndex = this.zIndex;
		return s;
	}

	public void scale(float xf, int yf) {
		// remember whether bounds were cached, so caching can be restored afterwards
		boolean wasCaching = cacheBounds;
		disableBoundsCache();
		for (Point p : (List<Point>) points) {
			// x is scaled by a float and truncated, while y is multiplied by the integer factor.
			p.x = (int) (p.x * xf);
			p.y = p.y * yf;
		}
		if (wasCaching) enableBoundsCache();
	}

	public void translate(int x, int y) {
		// remember whether bounds were cached, so caching can be restored afterwards
		boolean wasCaching = cacheBounds;
		disableBoundsCache();
		for (Point p : (List<Point>) points) {
			p.x += x;
			p.y += y;
		}
		if (wasCaching) enableBoundsCache();
	}

	/**
	 * Writes the dict that parseBrief reads. The first four metaStr fields are the bounds' left,
	 * top, width and height, and field 5 is always 0.
	 */
	public void appendXml(StringBuilder out) {
		Rect r = this.getBounds();
		out.append("<dict>");
		out.append("<key>metaStr</key>");
		out.append("<string>");
			out.append(r.left); out.append(",");
			out.append(r.top); out.append(",");
			out.append(r.width()); out.append(",");
			out.append(r.height()); out.append(",");
			out.append(timeMillis / 1000.0f); out.append(",0,");
			out.append(this.lineWidth); out.append(",");
			out.append(this.zIndex); out.append(",");
			out.append(Color.red(this.color) / 255.0f); out.append(",");
			out.append(Color.green(this.color) / 255.0f); out.append(",");
			out.append(Color.blue(this.color) / 255.0f); out.append(",");
			out.append(Color.alpha(this.color) / 255.0f);
		out.append("</string>");
		
		out.append("<key>ptsStr</key><string>");
		for (Point p : (List<Point>) points) {
			// This leaves a trailing comma; String.split drops the trailing empty string, so
			// parseBrief reads it back cleanly.
			out.append(p.x); out.append(",");
			out.append(p.y); out.append(",");
		}
		out.append("</string>");
		
		out.append("</dict>");
	}

	/**
	 * The bounds, passed through GeometryUtils.inflate with the radius, reject far points quickly.
	 * After that the point hits when it lies within radius of any segment. A one-point stroke has
	 * no segment and returns false.
	 */
	public boolean hitTest(Point point, int radius) {
		if (points.size() == 0) return false;
		Rect r = getBounds();
		r = GeometryUtils.inflate(r, radius);
		if (!r.contains(point.x, point.y)) return false;
		
		Point lastPoint = points.get(0);
		for (int j = 1; j < points.size(); j++) {
			Point thisPoint = points.get(j);
			if (GeometryUtils.distanceFromLine(point, lastPoint, thisPoint) <= radius) return true;
			lastPoint = thisPoint;
		}
		return false;
	}

	// this is an incremental optimization
	public boolean isEnclosedBy(List polygon) {
		boolean strokeInsidePolygon = false;
		// A different list object resets all saved state, so a later call always rescans it in
		// full.
		if (lastPolygon != polygon) {
			lastPolygonSize = 0;
			insidePolygon = false;
			lastPolygon = polygon;
		}
		
		if (polygon == null || polygon.size() <= 2) return false;
		
		int firstIndex = 0;
		if (lastPolygonSize > 2 && insidePolygon) {
			firstIndex = lastPolygonSize-1;
		}
		
		if (firstIndex == 0) insidePolygon = false;
		lastPolygonSize = polygon.size();
		int clampIndex = lastPolygonSize;
		
		boolean appendIntersections = false;
		for (Point puk : (List<Point>) points) {
			int intersections = insidePolygon ? 1 : 0;
			Point lastPoint = null;

			for (int index = firstIndex; index < (clampIndex+1); index++) {
				Point thisPoint = null;
				if (index == clampIndex) {
					// The extra pass over the old closing edge runs only when reusing an inside
					// result.
					if (!insidePolygon) continue;
					lastPoint = (Point) polygon.get(firstIndex);
					thisPoint = (Point) polygon.get(0);
					appendIntersections = true;
				} else {
					lastPoint = (Point) polygon.get(index);
					thisPoint = (Point) polygon.get(index + 1 == polygon.size() ? 0 : index + 1);
				}
				
				// The small offset keeps the ray from passing exactly through integer-valued
				// vertices.
				float Y = puk.y + 0.0001f;
				if ((lastPoint.y < Y && thisPoint.y > Y) || (lastPoint.y > Y && thisPoint.y < Y)) {
					float gradient = 0;
					float electedX = 0;
					if (lastPoint.x == thisPoint.x) {
						electedX = lastPoint.x;
					} else { 
						gradient = (float) (thisPoint.y - lastPoint.y) / (float) (thisPoint.x - lastPoint.x);
						float yIntercept = lastPoint.y - (lastPoint.x * gradient);
						electedX = (Y - yIntercept) / gradient;
					}

					if (electedX < puk.x) {
						if (appendIntersections) intersections--;
						else intersections++;
					}
				}
			}
			// Any point outside ends the test and clears insidePolygon, so the next call rescans
			// from edge 0.
			if (intersections % 2 == 0) return strokeInsidePolygon = (insidePolygon = false);
		}
		return strokeInsidePolygon = (insidePolygon = true);
		
	}

	public void enableBoundsCache() {
		// Repeated calls keep an existing cached box; only a switch from off clears it.
		if (!cacheBounds) { cacheBounds = true; cachedBounds = null; }
	}

	public void disableBoundsCache() {
		cacheBounds = false;
		cachedBounds = null;
	}
	
	/**
	 * Each point is grown by lineWidth on every side and the results are united with rounding, so
	 * point (10,20) at width 2 gives Rect(8,18,12,22).
	 */
	private Rect computeBounds() {
		Rect b = null;
		if (points.size() > 0) {
			for (Point s : (List<Point>) points) {
				if (b == null) b = new Rect(Math.round(s.x - this.lineWidth), Math.round(s.y - this.lineWidth),
						Math.round(s.x + this.lineWidth), Math.round(s.y + this.lineWidth));
				else {
					b.left = Math.round(Math.min(b.left, s.x - this.lineWidth));
					b.right = Math.round(Math.max(b.right, s.x + this.lineWidth));
					b.top = Math.round(Math.min(b.top, s.y - this.lineWidth));
					b.bottom = Math.round(Math.max(b.bottom, s.y + this.lineWidth));
				}
			}
		}
		if (cacheBounds == true) cachedBounds = new Rect(b.left, b.top, b.right, b.bottom);
		return b;
	}

	public Rect getBounds() {
		// Returns a fresh copy, so callers such as StrokeGroup may change the Rect they get.
		if (cacheBounds == true && cachedBounds != null) return new Rect(cachedBounds.left, cachedBounds.top, cachedBounds.right, cachedBounds.bottom);
		return computeBounds();
	}

}
