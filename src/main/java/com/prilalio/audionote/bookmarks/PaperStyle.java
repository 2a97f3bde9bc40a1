/*
 * Maps each paper background to the integer backgroundStyle code saved in a note, and back.
 */
package com.prilalio.audionote.bookmarks;

public enum PaperStyle {
	YELLOW_LINED(0), WHITE_LINED(1), GRAPH(2), BLANK(3);
	
	private int code;
	private PaperStyle(int index) {
		code = index;
	}
	
	static public PaperStyle fromCode(int index) {
		try {
			// An out-of-range code such as 7 or -1 falls back to WHITE_LINED.
			return values()[index];
		}
		catch (Exception e) {
			return WHITE_LINED;	
		}
		
	}
	
	public int getCode() {
		return code;
	}
}
