/*
 * Holds one bookmark (a file, a rectangle, a timecode in milliseconds and a position flag) and
 * turns lists of them into plist-style XML and back. toPlistString writes an array of dicts in a
 * fixed key order, storing the rectangle as x,y,width,height and the timecode in seconds.
 * parseBookmarks walks the dict nodes under a list node, pairs each key element with the value
 * element after it, and keeps only bookmarks whose required fields were all found.
 */
package com.prilalio.audionote.bookmarks;

import android.graphics.Rect;

import com.prilalio.util.XmlEscaper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Bookmark {
	public String filename = null;
	public Rect rect = null;
	public long timecode = -1000;
	/**
	 * Boxed so that null means the flag was never read; isComplete relies on this.
	 */
	public Boolean absolutePosition = null;
	public Bookmark() { }
	public Bookmark(String newFile, Rect newRect, long newTimecode, boolean newAbsolutePosition) {
		filename = newFile;
		rect = newRect;
		timecode = newTimecode;
		absolutePosition = newAbsolutePosition;
	}
	/**
	 * Timecode is not checked, so a bookmark with no timecode key is kept at -1000.
	 */
	public boolean isComplete(){
		return (filename != null && rect != null && absolutePosition != null); 
	}
	
	public static String toPlistString(List<Bookmark> listBookmarks) {
		StringBuilder builder = new StringBuilder();
		builder.append("<array>");
		for(Bookmark thisBookmark : listBookmarks){
			builder.append("<dict>");
			builder.append("<key>absolutePosition</key><integer>");
				// Expects complete bookmarks, because unboxing a null flag throws here.
				builder.append(((thisBookmark.absolutePosition.booleanValue()) ? "1" : "0"));
			builder.append("</integer>");
			builder.append("<key>filename</key><string>");
				builder.append(XmlEscaper.escape(thisBookmark.filename));
			builder.append("</string>");
			builder.append("<key>rect</key><string>");
				// A Rect from (10,20) to (50,80) becomes "10.0,20.0,40.0,60.0".
				builder.append(String.format("%d.0,%d.0,%d.0,%d.0</string>", thisBookmark.rect.left, thisBookmark.rect.top, thisBookmark.rect.width(), thisBookmark.rect.height()));
			builder.append("<key>timecode</key><real>");
				// Milliseconds become seconds, so 1500 is written as 1.5.
				builder.append(((double) thisBookmark.timecode/1000d));
			builder.append("</real></dict>");
		}
		builder.append("</array>");
		return builder.toString();
	}
	
	public static List<Bookmark> parseBookmarks(Node listNode) {
		NodeList listBookmarkNodes = listNode.getChildNodes();
		ArrayList<Bookmark> returnBookmarks = new ArrayList<Bookmark>(listBookmarkNodes.getLength());
		int numBookmarks = listBookmarkNodes.getLength();
		for(int itemNumber = 0; itemNumber < numBookmarks; itemNumber++){
			// Skips whitespace text nodes between dict elements.
			if(listBookmarkNodes.item(itemNumber).getNodeName().equals("#text")){
				continue;
			}
			NodeList bookmarkItemNodeList = listBookmarkNodes.item(itemNumber).getChildNodes();
			Bookmark bookmark = new Bookmark();
			int numItems = bookmarkItemNodeList.getLength();
			String currentKey = null, currentValue = null;
			for (int j = 0; j < numItems; j++) {
				if (bookmarkItemNodeList.item(j).getNodeName().equals("key")) {
					currentKey = bookmarkItemNodeList.item(j).getFirstChild().getNodeValue();
				} else if (!bookmarkItemNodeList.item(j).getNodeName().equals("#text")){
					currentValue = bookmarkItemNodeList.item(j).getFirstChild().getNodeValue();
				}
				
				// A pair is applied only once both parts are seen, then both are cleared for the
				// next pair.
				if (currentKey != null && currentValue != null) {
					if (currentKey.equals("absolutePosition")) {
						bookmark.absolutePosition = (Integer.parseInt(currentValue) == 1);
					} else if (currentKey.equals("filename")) {
						bookmark.filename = currentValue;
					} else if (currentKey.equals("timecode")) {
						// Seconds go back to milliseconds, rounded to the nearest one.
						bookmark.timecode = Math.round(Double.parseDouble(currentValue)*1000);
					} else if (currentKey.equals("rect")) {
						String[] rectPoints = currentValue.split(",");
						double 	x = Double.parseDouble(rectPoints[0]),
								y = Double.parseDouble(rectPoints[1]),
								w = Double.parseDouble(rectPoints[2]),
								h = Double.parseDouble(rectPoints[3]);
							// Width and height are added back to get the corners, so
							// "10.0,20.0,40.0,60.0" gives Rect(10,20,50,80).
							bookmark.rect = new Rect((int)Math.round(x), (int)Math.round(y), (int)Math.round(x+w), (int)Math.round(y+h));
					}
					currentKey = null;
					currentValue = null;
				}
			}
			// Dicts that lack a filename, rect or absolutePosition are dropped without error.
			if (bookmark.isComplete()) {
				returnBookmarks.add(bookmark);
				bookmark = new Bookmark();
			}
		}
		return returnBookmarks;
	}
}
