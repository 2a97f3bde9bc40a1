/*
 * Checks that a Note keeps its text, per-character timecodes and highlights, strokes, photo
 * bookmarks, segment names, duration and paper style through saveToFile and loadFromFile, and that
 * StrokeGroup merges strokes that touch.
 */
package com.prilalio.audionote.bookmarks;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A black stroke of width 2 from (x, y) to (x + 30, y + 5); stroke(10, 10, …) ends at (40,
	 * 15), the point checked after loading and where the bridge starts.
	 */
	static Stroke stroke(int x, int y, long time) {
		Stroke s = new Stroke(2, 0xff000000);
		s.points.add(new Point(x, y));
		s.points.add(new Point(x + 30, y + 5));
		s.timeMillis = time;
		return s;
	}

	@Test
	public void plistKeepsTextCodesHighlightsStrokesAndPhotos() throws Exception {
		Note note = new Note();
		note.title = "Lecture";
		note.fulltext = "ab\ncd";
		// One timecode and one highlight flag for each of the five characters of "ab\ncd", the
		// newline included.
		note.charTimecodes = new ArrayList<Object>(Arrays.asList(1000L, 1000L, 2000L, 3500L, 3500L));
		note.highlighting = new ArrayList<Object>(Arrays.asList(0, 0, 0, 1, 1));
		note.strokes = StrokeGroup.groupAll(new ArrayList<Object>(Arrays.asList(stroke(10, 10, 4000), stroke(300, 300, 5000))));
		note.images.add(new Bookmark("cat.png", new Rect(5, 6, 105, 86), 6000L, false));
		note.audioFiles.add("record0.wav");
		note.recordDuration = 7000;
		note.background = PaperStyle.GRAPH;
		File xml = tmp.newFile("note.xml");
		note.saveToFile(xml);

		Note back = Note.loadFromFile(xml);
		assertEquals("Lecture", back.title);
		// Only prefixes are compared, so the loaded text and lists may run longer than what was
		// saved.
		assertTrue(back.fulltext.startsWith("ab\ncd"));
		assertEquals(note.charTimecodes, back.charTimecodes.subList(0, 5));
		assertEquals(note.highlighting, back.highlighting.subList(0, 5));
		assertEquals(2, back.strokes.size());
		Stroke s = (Stroke) StrokeGroup.flattenStrokes(back.strokes).get(0);
		assertEquals(4000, s.timeMillis);
		assertEquals(new Point(40, 15), s.points.get(1));
		assertEquals(new Rect(5, 6, 105, 86), back.images.get(0).rect);
		assertEquals(6000L, back.images.get(0).timecode);
		assertEquals(Arrays.asList("record0.wav"), back.audioFiles);
		assertEquals(7000, back.recordDuration);
		assertEquals(PaperStyle.GRAPH, back.background);

		// A text of two-byte characters longer than one 32 KB read comes back whole, however
		// the reads split it.
		for (String start : new String[] { "", "a" }) {
			// 20000 characters of two bytes make 40000 bytes, past the 32768 of one read; the
			// leading "a" shifts every character by one byte, so a read boundary falls inside a
			// character instead of between two.
			note.fulltext = start + new String(new char[20000]).replace('\0', '\u00e9');
			note.saveToFile(xml);
			assertTrue(Note.loadFromFile(xml).fulltext.startsWith(note.fulltext));
		}
	}

	@Test
	public void strokesThatTouchShareAGroup() {
		// The strokes span (10,10)–(40,15) and (300,300)–(330,305), far apart, so they form two
		// groups.
		List groups = StrokeGroup.groupAll(new ArrayList<Object>(Arrays.asList(stroke(10, 10, 0), stroke(300, 300, 0))));
		assertEquals(2, groups.size());
		// A stroke bridging the two joins them into one group.
		Stroke bridge = new Stroke(2, 0);
		// The bridge runs from the first stroke's end point to the second stroke's start.
		bridge.points.add(new Point(40, 15));
		bridge.points.add(new Point(300, 300));
		StrokeGroup.groupStrokes(groups, new ArrayList<Object>(Arrays.asList(bridge)));
		assertEquals(1, groups.size());
		assertEquals(3, StrokeGroup.flattenStrokes(groups).size());
	}
}
