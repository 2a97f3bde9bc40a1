/*
 * Clusters strokes into groups whose bounds, padded by 10 pixels, touch. It also reads and writes
 * these groups as plist-style XML. groupStrokes assigns strokes to groups one by one and then
 * merges overlapping groups until none overlap. regroupStrokes breaks up groups that lost strokes
 * and runs their remaining strokes through the same process. parseGroups prefers the
 * "briefStrokeGroups" array that writeGroupsXml produces and falls back to "strokeGroups".
 */
package com.prilalio.audionote.bookmarks;

import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StrokeGroup {
	public List strokes;

	public StrokeGroup(List strokes) {
		this.strokes = strokes;
	}
	
	/**
	 * Concatenates every group's strokes in group order into one new list.
	 */
	public static List flattenStrokes(List strokeGroups) {
		List strokes = new ArrayList(256);
		for (StrokeGroup g : (List<StrokeGroup>) strokeGroups) {
			strokes.addAll(g.strokes);
		}
		return strokes;
	}

	/**
	 * Adds the strokes to strokeGroups in place and returns that same list.
	 */
	public static List groupStrokes(List strokeGroups, List strokes) {

		for (Stroke s : (List<Stroke>) strokes) {

			// A z-index of -1 gets the next value above the shared maximum.
			if (s.zIndex == -1) {
				Stroke.maxZIndex++;
				s.zIndex = Stroke.maxZIndex;
			}
			Stroke.maxZIndex = java.lang.Math.max(Stroke.maxZIndex, s.zIndex);
			
			if (strokeGroups.size() == 0) {
				List myGroup = new ArrayList(16);
				myGroup.add(s);
				strokeGroups.add(new StrokeGroup(myGroup));
			} else {
				boolean grouped = false;
				Rect boundsRect = s.getBounds();
				// Padding by 10 means a stroke at (0,0,20,20) tests as (-10,-10,30,30), so it
				// joins a group at (25,0,40,10).
				boundsRect.left = boundsRect.left - 10; boundsRect.top = boundsRect.top -10;
				boundsRect.right = boundsRect.right + 10; boundsRect.bottom = boundsRect.bottom + 10;
				for (StrokeGroup g : (List<StrokeGroup>) strokeGroups) {
					Rect groupBounds = g.getBounds();
					// Rect.intersect overwrites boundsRect with the overlap when it returns true;
					// this is harmless only because the loop breaks right away.
					boolean is = boundsRect.intersect(groupBounds); 
					if (is) {
						// The stroke joins the first group it touches, even if it also touches
						// later groups; the merge pass below joins those.
						g.strokes.add(s); grouped = true; g.strokes = g.strokes; break;
					}
				}
				if (grouped != true) {
					List myGroup = new ArrayList(16); myGroup.add(s);
					strokeGroups.add(new StrokeGroup(myGroup));
				}
			}
		}
		
		// merge groups whose padded bounds overlap
		int len = strokeGroups.size();
		for (int i = 0; i < len; i++) {
			Rect largeBox = ((StrokeGroup)strokeGroups.get(i)).getBounds();
			largeBox.left = largeBox.left - 10; largeBox.top = largeBox.top - 10;
			largeBox.right = largeBox.right + 10; largeBox.bottom = largeBox.bottom + 10;
			
			// check all later groups against this one
			for (int j = i + 1; j < strokeGroups.size(); j++) {
				StrokeGroup inner = (StrokeGroup)strokeGroups.get(j);
				// A true intersect also shrinks largeBox, but the restart that follows recomputes
				// it.
				if (largeBox.intersect(inner.getBounds())) {
					((StrokeGroup)strokeGroups.get(i)).merge(inner);
					strokeGroups.remove(j);
					// Restarts the scan because a merged group may now touch earlier groups. The
					// loop then adds 1, so i becomes 0 and group 0 is checked again as well.
					i = -1; len--;
					break;
				}
			}
		}

		
		return strokeGroups;
	}

	/**
	 * Reads a dict with "strokeGroups" (keyed-value strokes) and/or "briefStrokeGroups" (packed
	 * strokes), each an array of arrays of stroke dicts.
	 */
	public static List parseGroups(Node dictNode) {
		String key = null;
		String value = null;
		NodeList subNodes = dictNode.getChildNodes();
		int subLen = subNodes.getLength();

		ArrayList fullStrokeGroups = null;
		ArrayList briefStrokeGroups = null;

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

				if (key.equals("strokeGroups")) {
					
					fullStrokeGroups = new ArrayList();
					
					NodeList strokeGroupNodes = pairNode.getChildNodes();
					int lenStrokeGroups = strokeGroupNodes.getLength();
					for (int j = 0; j < lenStrokeGroups; j++) {
						// Whitespace text nodes have no children, so they produce empty groups
						// that hasStrokes filters out. In the same way, stroke parsers return null
						// for such nodes.
						NodeList strokesNodes = strokeGroupNodes.item(j).getChildNodes();
						int lenStrokes = strokesNodes.getLength();
						List curStrokes = new ArrayList(lenStrokes);
						for (int k = 0; k < lenStrokes; k++) {
							Stroke s = Stroke.parseFull(strokesNodes.item(k));
							if (s != null) curStrokes.add(s);
						}
						StrokeGroup wg = new StrokeGroup(curStrokes);
						if (wg.hasStrokes()) fullStrokeGroups.add(wg);
					}
				} else if (key.equals("briefStrokeGroups")) {

					NodeList strokeGroupNodes = pairNode.getChildNodes();
					briefStrokeGroups = new ArrayList(strokeGroupNodes.getLength());
					
					int lenStrokeGroups = strokeGroupNodes.getLength();
					for (int j = 0; j < lenStrokeGroups; j++) {
						NodeList strokesNodes = strokeGroupNodes.item(j).getChildNodes();
						int lenStrokes = strokesNodes.getLength();
						List curStrokes = new ArrayList(lenStrokes);
						for (int k = 0; k < lenStrokes; k++) {
							Stroke s = Stroke.parseBrief(strokesNodes.item(k));
							if (s != null) curStrokes.add(s);
						}
						StrokeGroup wg = new StrokeGroup(curStrokes);
						if (wg.hasStrokes()) briefStrokeGroups.add(wg);
					}
				}
				key = null;
				value = null;
			}
		}

		// fall back to the full stroke groups when no brief ones are present
		if (briefStrokeGroups == null) {
			if (fullStrokeGroups != null) briefStrokeGroups = fullStrokeGroups;
			else briefStrokeGroups = new ArrayList();
		}
		
		return briefStrokeGroups;
	}

	/**
	 * Writes only the brief form, so parseGroups reads the output back through the brief branch.
	 */
	public static void writeGroupsXml(List strokeGroups, OutputStream out) throws IOException {

		if (strokeGroups == null || strokeGroups.size() == 0) {
			out.write("<dict></dict>".getBytes());
		} else {
			// build enclosing rect
			Rect r = null;
			Iterator strokeGroupsIter = strokeGroups.iterator();
			while (strokeGroupsIter.hasNext()) {
				StrokeGroup g = (StrokeGroup)strokeGroupsIter.next();
				Rect tmp = g.getBounds();
				if (r == null) r = tmp;
				else {
					r.left = (tmp.left < r.left ? tmp.left : r.left); 
					r.top = (tmp.top < r.top ? tmp.top : r.top); 
					r.right = (tmp.right > r.right ? tmp.right : r.right); 
					r.bottom = (tmp.bottom > r.bottom ? tmp.bottom : r.bottom);
				}
			}
			// The extents of all groups combined are written as height, width, x and y, using %d
			// followed by ".0" so the integers look like reals.
			out.write(String.format("<dict><key>ex.hei</key><real>%d.0</real><key>ex.wid</key>" +
										"<real>%d.0</real><key>ex.x</key><real>%d.0</real><key>ex.y</key><real>%d.0</real>" +
										"<key>briefStrokeGroups</key><array>", r.height(), r.width(), r.left, r.top).getBytes());

			strokeGroupsIter = strokeGroups.iterator();
			while (strokeGroupsIter.hasNext()) {
				StrokeGroup g = (StrokeGroup)strokeGroupsIter.next();
				g.writeXml(out);
			}
	
			out.write("</array></dict>".getBytes());
		}
	}
	
	/**
	 * Groups strokes from scratch into a new list.
	 */
	public static List groupAll(List strokes) {
		return groupStrokes(new ArrayList(16), strokes);
	}
	
	/**
	 * Each stroke in newStrokes is removed from the first group that contains it. Any group that
	 * lost a stroke is dropped, and its remaining strokes are regrouped with the untouched groups.
	 * The removed strokes themselves are not added back.
	 */
	public static List regroupStrokes(List groups, List newStrokes) {

		List unaffectedStrokes = new ArrayList(32);
		List allStrokes = new ArrayList(newStrokes);
		
		int allStrokesLen = newStrokes.size();
		int groupsLen = groups.size();
		for (int i = 0; i < groupsLen; i++) {
			StrokeGroup sg = (StrokeGroup)groups.get(i);
			boolean wasAffected = false;
			
			for (int j = 0; j < allStrokesLen; j++) {
				Stroke t = (Stroke)allStrokes.get(j);
				boolean removed = sg.strokes.remove(t);
				if (removed) {
					// Taking the stroke out of the working copy means later groups are not
					// searched for it.
					allStrokes.remove(j); allStrokesLen--; j--;
					wasAffected = true;
				}
			}
			
			if (wasAffected) {
				unaffectedStrokes.addAll(sg.strokes);
				// Stepping i back keeps the next group from being skipped after removal.
				groups.remove(i); i--; groupsLen--;
			}

		}

		return groupStrokes(groups, unaffectedStrokes);
	}

	/**
	 * Returns null when the group has no strokes.
	 */
	public Rect getBounds() {
		Rect r = null;
		for (Stroke s : (List<Stroke>) strokes) {
			Rect tmp = s.getBounds();
			if (r == null) r = tmp;
			else {
				r.left = (tmp.left < r.left ? tmp.left : r.left); 
				r.top = (tmp.top < r.top ? tmp.top : r.top); 
				r.right = (tmp.right > r.right ? tmp.right : r.right); 
				r.bottom = (tmp.bottom > r.bottom ? tmp.bottom : r.bottom);
			}
		}
		return r;
	}

	public void scale(float xZoom, int yZoom) {
		for (Stroke s : (List<Stroke>) strokes) {
			s.scale(xZoom, yZoom);
		}
	}

	public void translate(int x, int y) {
		for (Stroke s : (List<Stroke>) strokes) {
			s.translate(x, y);
		}
	}
	
	public void merge(StrokeGroup sg) {
		List groups = new ArrayList(2);
		groups.add(this); groups.add(sg);
		// Replaces this group's list with a new list of both groups' strokes; sg is left as it
		// was.
		this.strokes = flattenStrokes(groups);
	}
	
	public void writeXml(OutputStream out) throws IOException {
		StringBuilder work = new StringBuilder(4096);
		work.append("<array>");
		for (Stroke s : (List<Stroke>) strokes) {
			s.appendXml(work);
			// Writes the buffer out once it passes 2048 characters, so one large group does not
			// build up in memory.
			if (work.length() > 2048) {
				out.write(work.toString().getBytes());
				work.setLength(0);
			}
		}
		work.append("</array>");
		out.write(work.toString().getBytes());
	}
	
	public boolean hasStrokes() {
		return strokes.size() > 0;
	}
}
