/*
 * Holds one audio note (title, location, text, per-character timecodes and highlighting, strokes,
 * images and audio file names) and reads and writes it as an XML property list. Saving goes
 * through writePlist, which streams the dict in chunks, while StrokeGroup and Bookmark write their
 * own sections. Loading a whole note reads the file into a string and walks a DOM of the top dict.
 * Loading only the metadata tries regex matching first and falls back to a byte-by-byte scan when
 * memory runs out. Dates, durations and timecodes are stored in seconds but held here in
 * milliseconds, and the character lists must match fulltext in length.
 */
package com.prilalio.audionote.bookmarks;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.prilalio.audionote.AudioNoteApplication;
import com.prilalio.util.ScreenMetrics;
import com.prilalio.util.Version;
import com.prilalio.util.XmlEscaper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Note {
	public String title = "";
	public String location = "";
	public Date creationDate = new Date();
	/**
	 * Private with an accessor pair; markModified is the usual way to change it.
	 */
	private Date modifiedDate = new Date();
	public List<String> audioFiles = new ArrayList<String>();

	public PaperStyle background = PaperStyle.WHITE_LINED;
	/**
	 * Twenty newlines, and the constructor sizes charTimecodes and highlighting to this length so
	 * that a new note already passes hasConsistentLengths.
	 */
	public String fulltext = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";
	public boolean uncompressedAudio = false;
	/**
	 * Milliseconds; the plist stores seconds, so a stored 12.5 becomes 12500 here.
	 */
	public long recordDuration = 0;
	/**
	 * Holds StrokeGroup objects; parsePlist casts each element to StrokeGroup when remapping
	 * colours.
	 */
	public List strokes = new ArrayList();
	/**
	 * One Integer per character of fulltext, 0 when unset.
	 */
	public List highlighting = new ArrayList();
	public int nativeWidth = ScreenMetrics.getDesignWidth();
	public int fileVersion = 1;
	public List<Bookmark> images = new ArrayList<Bookmark>();

	public String platform = "android";
	public Version appVersion = Version.CURRENT;

	public String pdfName = null;
	public long playbackPosition = 0;
	
	
	/**
	 * Written to the plist only when positive, so a note that was never shrunk carries no shrunkBy
	 * key and reads back as 0.
	 */
	public float shrunkBy = 0;
	
	/**
	 * One Long per character of fulltext, in milliseconds; -1000 marks a character with no
	 * timecode, the same value padLists uses.
	 */
	public List charTimecodes;

	/**
	 * convert a floating point rgba in the range 0.0-1.0 to a color int, with gamma applied
	 * 
	 * each colour channel goes through a piecewise-linear curve
	 */
	static private int gammaColor(float a, float fr, float fg, float fb) {
		double r, g, b;
		
		// The three channels use the same curve, which is continuous and keeps the ends fixed: 0.1
		// maps to 0.35, 0.3 maps to 1.25*0.2+0.35 = 0.6, and 1.0 maps to 0.5714...*0.7+0.6 = 1.0.
		if (fr <= 0.1) r = 3.5 * fr;
		else if (fr <= 0.3) r = 1.25 * (fr - 0.1) + 0.35;
		else r = 0.5714285714285715 * (fr - 0.3) + 0.6;
		
		if (fg <= 0.1) g = 3.5 * fg;
		else if (fg <= 0.3) g = 1.25 * (fg - 0.1) + 0.35;
		else g = 0.5714285714285715 * (fg - 0.3) + 0.6;
		
		if (fb <= 0.1) b = 3.5 * fb;
		else if (fb <= 0.3) b = 1.25 * (fb - 0.1) + 0.35;
		else b = 0.5714285714285715 * (fb - 0.3) + 0.6;
		
		// Channels are truncated, not rounded; a red of 51 (0.2) becomes 0.475 and then
		// (int)121.125 = 121.
		return Color.argb((int)(a * 255.0f), (int)(r * 255.0), (int)(g * 255.0), (int)(b * 255.0)); 
	}
	
	/** key names read by the streaming meta parser */
	static List metaKeys = Arrays.asList(new String[] {
				"title", "location", "fulltext", "recordDuration", "myCreationDate", "myModifiedDate" 
	});

	public Note() {
		charTimecodes = new ArrayList(fulltext.length());
		for(int i = 0; i < fulltext.length(); i++) {
			// -1000 ms and highlight 0 for every starting newline keep the three lengths equal.
			charTimecodes.add(-1000L);
			highlighting.add(0);
		}
	}
	
	/**
	 * load the meta data of a note, falling back to a streaming parse when memory runs out.
	 */
	static public Note loadMeta(File xmlFile) throws IOException {
		// A length of -1 lets the AssetFileDescriptor read from the offset to the end of the file.
		return loadMetaRange(xmlFile, 0, -1);
	}
	
	/**
	 * Returns null when the required title, duration, creation date or modified date cannot be
	 * found.
	 */
	static public Note loadMetaRange(File xmlFile, long offset, long length) throws IOException {
		AudioNoteApplication.appendLog("Note.loadMetaFromXmlFile-start: " + xmlFile.getName());
		Note result = null;

		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(xmlFile, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, offset, length);
		try {
			// The regex parse holds the whole file as one string, so large notes can exhaust
			// memory here.
			result = parseWithRegex(afd.createInputStream());
			pfd.close();
		}
		catch (OutOfMemoryError e) {
			// The first descriptor is closed and a fresh one opened, because the failed stream has
			// already been partly consumed.
			pfd.close();
			try {
				pfd = ParcelFileDescriptor.open(xmlFile, ParcelFileDescriptor.MODE_READ_ONLY);
				afd = new AssetFileDescriptor(pfd, offset, length);

				// The byte scan keeps only the few values it needs and never builds the whole
				// text.
				result = readMetaStream(afd.createInputStream());
			}
			finally {
				pfd.close();
			}
		}

		AudioNoteApplication.appendLog("Note.loadMetaFromXmlFile-end: " + xmlFile.getName());
		return result;
	}
	
	/**
	 * non-dom parse the title, location, fulltext, duration, creation date and modified date from the
	 * plist.  this is the version that works under even tighter conditions 
	 */
	static public Note readMetaStream(InputStream in) throws IOException {
		// Required fields are set to null or -1 first, so the final check can tell whether each
		// key was found.
		Note note = new Note();
		String val = null;
		note.title = null;
		note.recordDuration = -1;
		note.creationDate = null;
		note.modifiedDate = null;
		Charset UTF8Charset = Charset.forName("UTF-8");
		InputStreamReader reader = new InputStreamReader(in, UTF8Charset);
		
		final int keyTagLength = 4;
		final int lazyKeyMaxChars = 15;
		byte b[] = new byte[keyTagLength];
		char chars[] = new char[lazyKeyMaxChars];
		List meatBytes = new ArrayList(1024);

		// The scan stops at end of stream (-1) and also at a zero byte, since both fail i > 0.
		int i = in.read();
		while (i > 0) {
			if (i == '<') {
				int nBytes = in.read(b);
				// After a '<', four bytes must read exactly "key>"; any other tag is skipped by
				// moving on one byte.
				if (!(nBytes == b.length && (new String(b)).equals("key>")))
					i = in.read();
				
				else {
					int n = 0;
					// The key name is collected until the '<' of the closing tag, up to 15
					// characters.
					for(int j = 0; j < chars.length; j++) {
						i = in.read();
						if (i <= 0 || i == '<') {
							chars[j] = 0;
							break;
						}
						chars[j] = (char)i;
						n++;
					}
					
					String keyName = new String(chars, 0, n);
					if (!metaKeys.contains(keyName))
						i = in.read();
					else {
						// skip the <string> text
						i = in.read();
						// This consumes "/key>" and any whitespace up to the '<' of the value tag,
						// and the next loop consumes the rest of that tag up to its '>'.
						while (i > 0 && i != '<')
							i = in.read();
						i = in.read();
						while (i > 0 && i != '>')
							i = in.read();
						
						// read the meat bytes
						meatBytes.clear();
						i = in.read();
						// The value is every byte up to the next '<', that is, the start of the
						// closing value tag.
						while (i > 0 && i != '<') {
							meatBytes.add((byte)i);
							i = in.read();
						}
						
						byte[] meatArray = new byte[meatBytes.size()];
						// The boxed Byte list is unpacked into a plain byte array so it can be
						// decoded into a String.
						Byte[] meatB = (Byte[])meatBytes.toArray(new Byte[0]);
						for(int j = 0; j < meatArray.length; j++)
							meatArray[j] = meatB[j];
						
						// handle the keys
						val = new String(meatArray);
						
						if (keyName.equals("title")) {
							note.title = val;
						}
						else if (keyName.equals("location")) {
							note.location = val;
						}
						else if (keyName.equals("fulltext")) {
							note.fulltext = val;
						}
						else if (keyName.equals("recordDuration")) {
							note.recordDuration = (long)(Float.parseFloat(val) * 1000);
						}
						else if (keyName.equals("myCreationDate")) {
							// Stored seconds are scaled to milliseconds and a fixed offset added;
							// 1.5 becomes 1500 plus 978307200000 ms. writePlist subtracts the same
							// offset.
							note.creationDate = new Date(((long)(Double.parseDouble(val) * 1000) + 978307200000L));
						}
						else if (keyName.equals("myModifiedDate")) {
							note.modifiedDate = new Date(((long)(Double.parseDouble(val) * 1000) + 978307200000L));
						}
						i = in.read();
					}
				}
			}
			else
				i = in.read();
		}
		
		// Location and fulltext are optional and keep their defaults; the other four make the
		// result null when missing.
		return (note.title != null && note.creationDate != null && 
				note.modifiedDate != null && note.recordDuration >= 0) ? note : null; 
	}
	
	/**
	 * Whitespace between elements appears as "#text" children and is skipped. Each remaining
	 * element's first child holds its value. Only Float and Integer are handled; any other class
	 * yields an empty list.
	 */
	public static ArrayList parseTypedList(Class<?> klass, Node node) {
		NodeList nodelist = node.getChildNodes();
		int nItems = nodelist.getLength();
		ArrayList result = new ArrayList(nItems);
		Node child;
		String nodeName;
		
		if (klass == Float.class) {
			for (int i = 0; i < nItems; i++) {
				child = nodelist.item(i);
				nodeName = child.getNodeName();
				if (!nodeName.equals("#text")) {
					String value = child.getFirstChild().getNodeValue();
					result.add(Float.valueOf(value));
				}
			}
		}
		else if (klass == Integer.class) {
			for (int i = 0; i < nItems; i++) {
				child = nodelist.item(i);
				nodeName = child.getNodeName();
				if (!nodeName.equals("#text")) {
					String value = child.getFirstChild().getNodeValue();
					result.add(Integer.valueOf(value));
				}
			}
		}
		
		return result;
	}

	/**
	 * Same walk as parseTypedList, keeping each element's text as a String.
	 */
	public static ArrayList parseStringList(Node node) {
		NodeList nodelist = node.getChildNodes();
		ArrayList result = new ArrayList();
		int nItems = nodelist.getLength();
		for(int i = 0; i < nItems; i++)
			if (!nodelist.item(i).getNodeName().equals("#text"))
				result.add(nodelist.item(i).getFirstChild().getNodeValue());

		return result;
	}
	
	/**
	 * Synchronized on the note so that toXmlString and saveToFile each see one consistent state
	 * while the lists are written. The order of keys matches no requirement of the readers, which
	 * look values up by key.
	 */
	private synchronized void writePlist(OutputStream outS) throws IOException {
		byte bytes[];
		StringBuilder s = new StringBuilder(1024);
		int i, n;
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		s.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		s.append("<plist version=\"1.0\">");
		s.append("<dict>");
		s.append("<key>lastPlaybackTimecode</key><real>0.0</real>"); // fixed default value
		s.append("<key>uncompressedAudio</key><false/>"); // fixed default value
		s.append("<key>backgroundStyle</key><integer>").append(background.getCode()).append("</integer>");
		s.append("<key>fulltext</key><string>").append(XmlEscaper.escape(fulltext)).append("</string>");
		// Inverse of the load conversion: milliseconds minus the fixed offset, then divided into
		// seconds.
		s.append("<key>myCreationDate</key><real>").append((creationDate.getTime() - 978307200000L) / 1000.0).append("</real>");
		s.append("<key>myModifiedDate</key><real>").append((modifiedDate.getTime() - 978307200000L) / 1000.0).append("</real>");
		s.append("<key>nativeWidth</key><real>").append(nativeWidth).append("</real>");
		s.append("<key>recordDuration</key><real>").append(recordDuration / 1000.0).append("</real>");
		s.append("<key>title</key><string>").append(XmlEscaper.escape(title)).append("</string>");
		s.append("<key>location</key><string>").append(XmlEscaper.escape(location)).append("</string>");
		
		bytes = s.toString().getBytes();
		outS.write(bytes);
		
		s.setLength(0);
		// Large arrays are written in pieces of roughly this many chars, so the builder never
		// holds a whole timecode or highlighting list.
		final int MAX_BYTES = 975;
		
		s.append("<key>charTimecodes</key><array>");
		
		for(i = 0, n = charTimecodes.size(); i < n; i++) {
			// Milliseconds become seconds, so 1500 is written as 1.5 and an unspoken -1000 as
			// -1.0.
			s.append("<real>").append(((Long)charTimecodes.get(i)) / 1000.0).append("</real>"); 
			
			if (s.length() > MAX_BYTES) {
				bytes = s.toString().getBytes();
				outS.write(bytes);
				s.setLength(0);
			}
		}
		s.append("</array>");
		
		bytes = s.toString().getBytes();
		outS.write(bytes);
		s.setLength(0);
		
		s.append("<key>highlighting</key><array>");
		for(i = 0, n = highlighting.size(); i < n; i++) {
			s.append("<integer>").append(highlighting.get(i)).append("</integer>"); 
			
			if (s.length() > MAX_BYTES) {
				bytes = s.toString().getBytes();
				outS.write(bytes);
				s.setLength(0);
			}
		}
		s.append("</array>");
		
		
		s.append("<key>drawing</key>");
		
		// The builder must be flushed here, before StrokeGroup writes the drawing value straight
		// to the stream; otherwise the key would land after its value.
		bytes = s.toString().getBytes();
		outS.write(bytes);
		s.setLength(0);

		StrokeGroup.writeGroupsXml(strokes, outS);
		
		s.append("<key>images</key>");
		s.append(Bookmark.toPlistString(images));
		
		
		bytes = s.toString().getBytes();
		outS.write(bytes);
		s.setLength(0);
		
		
		s.append("<key>recordFileNames</key>\n<array>");
		String str;
		for(i = 0, n = audioFiles.size(); i < n; i++) {
			str = audioFiles.get(i);
			s.append("<string>").append(XmlEscaper.escape(str)).append("</string>"); 
		}
		s.append("</array>");
		
		s.append("<key>platform</key><string>").append(platform).append("</string>");
		s.append("<key>app_version</key><string>").append(appVersion).append("</string>");

		// Skipping the key when not positive keeps files from unshrunk notes free of it.
		if (shrunkBy > 0) {
			s.append("<key>shrunkBy</key><real>").append(shrunkBy).append("</real>");
		}
		
		s.append("</dict></plist>");
		
		bytes = s.toString().getBytes();
		outS.write(bytes);
	}
	
	/**
	 * load a whole note from a file
	 */
	static public Note loadFromFile(File xmlFile) throws IOException {
		return loadFromFileRange(xmlFile, 0, -1);
	}
	
	/**
	 * load the note XML from a range of bytes, specified by an offset and a file.
	 */
	static public Note loadFromFileRange(File xmlFile, long startAt, long length) throws IOException {
		AudioNoteApplication.appendLog("Note.loadFromXmlFile-start: " + xmlFile.getName());
		
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(xmlFile, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, startAt, length);
		
		// Any parse failure reaches the caller as an IOException from parsePlist.
		Note note = parsePlist(afd.createInputStream());
		
		pfd.close();
		AudioNoteApplication.appendLog("Note.loadFromXmlFile-end: " + xmlFile.getName());
		return note;
	}
	
	/*
	 * load a note's meta data from a plist stream, without creating a parse tree for the entire note
	 */
	static public Note parseWithRegex(InputStream inS) throws IOException {
		Note note = new Note();
		// Starts at 1M chars and doubles when a 32K read would overflow; since the buffer is
		// smaller than the capacity, one doubling is always enough.
		StringBuilder sb = new StringBuilder(1 << 20);
		// Chars, not bytes, are gathered, so a character split between two reads is kept whole.
		Reader in = new InputStreamReader(inS);
		char buf[] = new char[(int)Math.pow(2, 15)];
		int nFilled;
		
		String S;
	

		while((nFilled = in.read(buf)) > 0) {
			if (sb.length() + nFilled > sb.capacity()) {
				StringBuilder sb2 = new StringBuilder(sb.capacity() * 2);
				sb2.append(sb);
				sb = sb2;
			}
			sb.append(buf, 0, nFilled);
		}
		inS.close();

		S = sb.toString();
		try {
			Matcher m;
			Pattern p;

			// Requires the value tag to follow its key with only whitespace between. Escaped text
			// contains no '<', so [^<]* takes the whole value.
			p = Pattern.compile("<key>title</key>\\s*<string>([^<]*)</string>");
			m = p.matcher(S);
			if (m.find())
				note.title = XmlEscaper.unescape(m.group(1));
			else
				return null;
			
			p = Pattern.compile("<key>location</key>\\s*<string>([^<]*)</string>");
			m = p.matcher(S);
			if (m.find())
				note.location = XmlEscaper.unescape(m.group(1));
			
			p = Pattern.compile("<key>fulltext</key>\\s*<string>([^<]*)</string>");
			m = p.matcher(S);
			if (m.find())
				note.fulltext = XmlEscaper.unescape(m.group(1));
			
			// Only digits and dots match, so a negative or exponent duration makes the whole parse
			// return null.
			p = Pattern.compile("<key>recordDuration</key>\\s*<real>([\\d.]+)</real>");
			m = p.matcher(S);
			if (m.find())
				note.recordDuration = (long)(Float.parseFloat(m.group(1)) * 1000);
			else
				return null;
			
			p = Pattern.compile("<key>myCreationDate</key>\\s*<real>([^<]+)</real>");
			m = p.matcher(S);
			if (m.find())
				note.creationDate = new Date(((long)(Double.parseDouble(m.group(1)) * 1000) + 978307200000L));
			else
				return null;
			
			p = Pattern.compile("<key>myModifiedDate</key>\\s*<real>([^<]+)</real>");
			m = p.matcher(S);
			if (m.find())
				note.modifiedDate = new Date(((long)(Double.parseDouble(m.group(1)) * 1000) + 978307200000L));
			else
				return null;
			
			return note;
		}
		catch (Exception e) {
			return null;
		}
	}
		
	
	static public Note parsePlist(InputStream inS) throws IOException {
		Note note = new Note();
		// Cleared so that a file with no platform key can be told apart after the walk.
		note.platform = null;
		StringBuilder sb = new StringBuilder(1 << 20);
		// Chars, not bytes, are gathered, so a character split between two reads is kept whole.
		Reader in = new InputStreamReader(inS);
		char buf[] = new char[(int)Math.pow(2, 15)];
		int nFilled;

		while((nFilled = in.read(buf)) > 0) {
			if (sb.length() + nFilled > sb.capacity()) {
				StringBuilder sb2 = new StringBuilder(sb.capacity() * 2);
				sb2.append(sb);
				sb = sb2;
			}
			sb.append(buf, 0, nFilled);
		}

		// the buffered stream is no longer needed
		inS.close();
		
		String s = sb.toString();
		String key = null, value = null, nodeName;
		Node child, node;
		NodeList nodelist;
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document doc;
		int i, nItems;
		try {
			factory = DocumentBuilderFactory.newInstance();
			// Coalescing merges CDATA and adjacent text into one node, so getFirstChild returns
			// the full value.
			factory.setCoalescing(true);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(s)));

			// The outer dict opens first, so item(0) in document order is the top-level dict.
			Node rootElement = doc.getElementsByTagName(("dict")).item(0);
			nodelist = rootElement.getChildNodes();
			nItems = nodelist.getLength();
			for(i = 0; i < nItems; i++) {
				child = nodelist.item(i);
				nodeName = child.getNodeName();
				
				// Keys and values alternate as siblings: a key sets key, and the next element sets
				// value. Once both are set, the pair is handled and cleared.
				if (nodeName.equals("key")) {
					key = nodelist.item(i).getFirstChild().getNodeValue();
				}
				else if (nodeName.equals("false") || nodeName.equals("true")) {
					// For true and false, the tag name itself is the value, so Boolean.valueOf
					// later reads "true" or "false".
					value = nodeName;
				}
				else if (nodeName.equals("dict") || nodeName.equals("array")) {
					// For containers, the value is only a marker; the node itself is passed to the
					// list parsers below.
					value = nodeName;
				}
				else if (!nodeName.equals("#text")) {
					if (nodelist.item(i).getChildNodes().getLength() > 0)
						value = nodelist.item(i).getFirstChild().getNodeValue();
					else
						value = "";
				}
				
				if (key != null && value != null) {
					node = nodelist.item(i);
	
					if (key.equals("title")) note.title = value;
					else if (key.equals("myCreationDate")) {
						note.creationDate = new Date(((long)(Double.parseDouble(value) * 1000) + 978307200000L));
					}
					else if (key.equals("myModifiedDate")) {
						note.modifiedDate = new Date(((long)(Double.parseDouble(value) * 1000) + 978307200000L));
					}
					else if (key.equals("recordDuration")) {
						note.recordDuration = (long)(Float.parseFloat(value) * 1000);
					}
					else if (key.equals("backgroundStyle"))
						note.background = PaperStyle.fromCode(Integer.parseInt(value));
					else if (key.equals("fulltext"))
						note.fulltext = value;
					else if (key.equals("uncompressedAudio"))
						note.uncompressedAudio = Boolean.valueOf(value);
					else if (key.equals("location"))
						note.location = value;
					else if (key.equals("app_version"))
						note.appVersion = new Version(value);
					else if (key.equals("file_version"))
						note.fileVersion = Integer.parseInt(value);
					else if (key.equals("nativeWidth"))
						note.nativeWidth = Integer.parseInt(value);
					else if (key.equals("platform"))
						note.platform = value;
					else if (key.equals("shrunkBy"))
						note.shrunkBy = Float.parseFloat(value);
					else if (key.equals("charTimecodes")) {
						List tmp = parseTypedList(Float.class, node);
						note.charTimecodes.clear();
						for(Iterator iter = tmp.iterator(); iter.hasNext(); ) {
							Float t = (Float)iter.next();
							// Seconds become milliseconds: 1.5 gives 1500.
							note.charTimecodes.add((long)(t.floatValue() * 1000));
						}
					}
					else if (key.equals("highlighting"))
						note.highlighting = parseTypedList(Integer.class, node);
					else if (key.equals("drawing"))
						note.strokes = StrokeGroup.parseGroups(node);
					else if (key.equals("images"))
						note.images = Bookmark.parseBookmarks(node);
					else if (key.equals("recordFileNames")) {
						List tmp = Note.parseStringList(node);
						List finalList = new ArrayList(tmp.size());
						for(Iterator iter = tmp.iterator(); iter.hasNext(); ) {
							String str = (String)iter.next();
							// keep only the file name of each entry
							str = new File(str).getName();
							finalList.add(str);
						}
						note.audioFiles = finalList;
					}
					
					key = value = null;
				}
			}
			// padLists runs only when the lengths differ. The note is rejected only if padLists
			// returns false.
			if (!note.hasConsistentLengths() && !note.padLists())
				throw new IOException("invalid note");

			// a note without a platform key gets the defaults
			if (note.platform == null) {
				// This also replaces any backgroundStyle read from a file that has no platform
				// key.
				note.background = PaperStyle.WHITE_LINED;
				note.platform = "android";
			}
			// re-map the stroke colours of notes saved by the Windows app from version 2.4.9 on
			if (note.platform.equals("Windows") && note.appVersion.compareTo(new Version("2.4.9")) != -1) {
				for(Iterator iter = note.strokes.iterator(); iter.hasNext(); ) {
					for(Iterator iter2 = ((StrokeGroup)iter.next()).strokes.iterator(); iter2.hasNext(); ) {
						Stroke stroke = (Stroke)iter2.next();
						// Each channel is unpacked to 0–1, passed through gammaColor and repacked;
						// a fully opaque channel of 255 stays 255.
						stroke.color = gammaColor(Color.alpha(stroke.color)/255f, 
								Color.red(stroke.color)/255f, 
								Color.green(stroke.color)/255f,
								Color.blue(stroke.color)/255f);
					}
				}
			}
			
			return note;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Parser, number and cast errors all reach the caller as an IOException carrying the
			// original message.
			throw new IOException(e.getMessage());
		}
	}
	
	public void markModified() {
		// mark the note as last modified by this program
		platform = "android";
		appVersion = Version.CURRENT;
		
		Date now = new Date();
		// The 1 ms bump guarantees that each call changes the modified date, even when two calls
		// fall in the same millisecond.
		if (now.equals(modifiedDate))
			now.setTime(now.getTime() + 1);
		setModifiedDate(now);
	}
	
	/**
	 * set the new modified date
	 */
	public void setModifiedDate(Date d) {
		modifiedDate = d;
	}
	
	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void saveToFile(File file) throws IOException {
		FileOutputStream outS = new FileOutputStream(file);

		try {
			writePlist(outS);
		}
		finally {
			outS.close();
		}
	}
	
	public boolean hasConsistentLengths() {
		// Holds when there is exactly one timecode and one highlight entry per character of
		// fulltext.
		return (charTimecodes.size() == highlighting.size() &&
				highlighting.size() == fulltext.length());
	}
	
	public boolean padLists() {
		// -1000 ms, the same unspoken marker the constructor uses.
		final long UNSPOKEN = -1 * 1 * 1000;
		
		int tSize = charTimecodes.size(), 
			hSize = highlighting.size(), 
			fLen = fulltext.length();
		
		int i = tSize;
		// Grows charTimecodes to the larger of the highlighting size and the text length; it is
		// never shortened.
		while(i < hSize || i < fLen) {
			charTimecodes.add(UNSPOKEN);
			i++;
		}
		
		i = hSize;
		// Uses the original timecode count, but the first loop already made charTimecodes the
		// largest, so both lists end at the maximum of the three sizes.
		while(i < tSize || i < fLen) {
			highlighting.add(0);
			i++;
		}
		
		tSize = charTimecodes.size();
		hSize = highlighting.size();
		fLen = fulltext.length();
		// The text is padded with newlines up to the list size. Example: 5 timecodes, 3 highlights
		// and 4 characters end as 5, 5 and 5, with one '\n' added.
		if (fLen < tSize) {
			/* pad the text with newlines up to the number of timecodes */
			char newLines[] = new char[tSize - fLen];
			for(i = 0; i < newLines.length; i++)
				newLines[i] = '\n';
			fulltext = String.format("%s%s", fulltext, new String(newLines));
		
			return true;
		}
		
		return true;
	}
	
	public synchronized String toXmlString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
		
      try {
        // Produces the same plist text as saveToFile, built in memory, and returns null if writing
        // fails.
        writePlist(baos);
        return baos.toString();
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } finally {
        try {
          baos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
	}
	
	/**
	 * dump the basic stats of the note into a string
	 */
	@Override
	public String toString() {
		// Lists sizes rather than contents for the long lists, so the text stays short.
		return "title=" + title + "\n" + 
			"location=" + location + "\n" + 
			"created=" + creationDate + "\n" +
			"modified=" + modifiedDate + "\n" + 
			"audioFile=" + audioFiles + "\n" + 
			"duration=" + recordDuration + "\n" + 
			"chars=" + charTimecodes.size() + "\n" +
			"text-len=" + fulltext.length() + "\n" +
			"strokeGroups=" + strokes.size() + "\n" + 
			"backgroundStyle=" + background + "\n" + 
			"highlight #=" + highlighting.size(); 
	}
	
}
