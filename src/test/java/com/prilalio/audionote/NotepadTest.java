/*
 * Works the Lite note screen through its mode spinner, touch events and button handlers, and
 * checks the note model in NoteManager.note that each action changes. Positions 2, 3 and 4 are the
 * pen, highlight and photo modes, as the tests use them. The recording tests borrow RecordPlayTest
 * to set up audio devices and wait in real time, so their time codes are compared within ranges.
 * touch sends one-pointer events and guard sends several pointers at once; each setup starts from
 * AppState.freshProcess() and a fresh activity.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilalio.audionote.bookmarks.Bookmark;
import com.prilalio.audionote.bookmarks.PaperStyle;
import com.prilalio.audionote.bookmarks.Stroke;
import com.prilalio.audionote.bookmarks.StrokeGroup;
import com.prilalio.audionote.lite.NoteActivityLite;
import com.prilalio.audionote.lite.R;
import com.prilalio.util.BitmapCache;
import com.prilalio.audionote.view.EditMode;
import com.prilalio.audionote.view.EditableImageView;
import com.prilalio.audionote.view.InkCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 (typing), 5, 6, 7, 8 and 9 on the note screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotepadTest {
	/**
	 * The controller is kept so tests can pause or recreate the screen; a must be fetched again
	 * after a recreate.
	 */
	ActivityController<NoteActivityLite> c;
	NoteActivityLite a;

	@Before
	public void setUp() throws Exception {
		AppState.freshProcess();
		c = Robolectric.buildActivity(NoteActivityLite.class).setup();
		a = c.get();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Selects a spinner position and idles, so work posted by the selection has run before the
	 * caller touches the new mode's views.
	 */
	void mode(int position) {
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(position);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Builds a one-pointer event at x, y in the view's own coordinates, with down time and event
	 * time both now, dispatches it and recycles it.
	 */
	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void screenOpensWithTitleControlsAndModes() {
		assertEquals("AudioNote Lite - New", a.getTitle().toString());
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner1);
		// The adapter holds five modes and the spinner shows one row view for the selected item;
		// play is off on a new note with nothing recorded.
		assertEquals(5, spinner.getAdapter().getCount());
		assertEquals(1, spinner.getChildCount());
		assertFalse(a.findViewById(R.id.play).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.record).getVisibility());
	}

	@Test
	public void typingWhileRecordingStampsTheTimeOnEachLine() throws Exception {
		RecordPlayTest.hostDevices();
		a.getSharedPreferences("NotePrefs", 0).edit().putBoolean("hideUpgradeMessage", true).commit();
		// record(null) starts recording without a button view; waitFor lets 1200 ms of real time
		// pass, so the first stamp falls after that.
		a.record(null);
		RecordPlayTest.waitFor(1200);
		// While recording the mode list starts at Text.
		mode(0);
		EditText text = (EditText) a.findViewById(R.id.noteText);
		text.getText().insert(0, "hello\n");
		a.recordPause(null);
		RecordPlayTest.waitFor(200);
		// hello is typed in one insert, so index 0 and index 4 carry the same time. The time code
		// column shows it in "%3d:%02d" minutes and seconds, for example 1250 ms as "  0:01".
		long code = (Long) NoteManager.note.charTimecodes.get(0);
		assertTrue("" + code, code >= 1200 && code < 4000);
		assertEquals((Object) code, NoteManager.note.charTimecodes.get(4));
		assertEquals(String.format("%3d:%02d", code / 60000, code % 60000 / 1000), ((TextView) a.findViewById(R.id.timeCodes)).getText().toString().split("\n")[0]);

		// Text typed later between two stamped characters keeps a time between theirs.
		text.getText().insert(2, "XY");
		// XY lands between e at index 1 and l, now at index 4, both stamped with code, so X takes
		// code too. Time codes and highlighting must both stay at one entry per character.
		assertEquals((Object) code, NoteManager.note.charTimecodes.get(2));
		assertEquals(text.getText().length(), NoteManager.note.charTimecodes.size());
		assertEquals(text.getText().length(), NoteManager.note.highlighting.size());
		// A character typed before Y takes no later time than Y's own.
		NoteManager.note.charTimecodes.set(2, 5L);
		NoteManager.note.charTimecodes.set(3, 3L);
		text.getText().insert(3, "Z");
		assertEquals(3L, NoteManager.note.charTimecodes.get(3));

		// A stroke below moves down a line when a line is added above it, and back when removed.
		Stroke below = new Stroke(2, 0);
		below.points.add(new android.graphics.Point(50, 300));
		below.points.add(new android.graphics.Point(90, 300));
		NoteManager.note.strokes = StrokeGroup.groupAll(new java.util.ArrayList<Object>(Arrays.asList(below)));
		text.getText().insert(0, "\n");
		// The stroke at y 300 moves 22 down for the new line, the line height expected here, and
		// back to 300 once that line is deleted.
		assertEquals(322, below.points.get(0).y);
		text.getText().delete(0, 1);
		assertEquals(300, below.points.get(0).y);
	}

	@Test
	public void penDrawsErasesAndTheStrokesAreSaved() throws Exception {
		mode(2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.penControls).getVisibility());
		InkCanvas ink = (InkCanvas) a.findViewById(R.id.penPad);
		// A down at x 100, moves from 110 to 290 in steps of 10 and an up at 300 give 1 + 19 + 1 =
		// 21 points in one stroke.
		touch(ink, MotionEvent.ACTION_DOWN, 100, 100);
		for (int x = 110; x < 300; x += 10)
			touch(ink, MotionEvent.ACTION_MOVE, x, 100);
		touch(ink, MotionEvent.ACTION_UP, 300, 100);
		assertEquals(1, StrokeGroup.flattenStrokes(NoteManager.note.strokes).size());
		Stroke stroke = (Stroke) StrokeGroup.flattenStrokes(NoteManager.note.strokes).get(0);
		assertEquals(21, stroke.points.size());

		// The eraser cuts through the middle of the stroke.
		a.setPenMode(a.findViewById(R.id.penToolsEraser));
		// The eraser runs down x 200 across the stroke at y 100, splitting it in two.
		touch(ink, MotionEvent.ACTION_DOWN, 200, 50);
		touch(ink, MotionEvent.ACTION_MOVE, 200, 100);
		touch(ink, MotionEvent.ACTION_UP, 200, 150);
		assertEquals(2, StrokeGroup.flattenStrokes(NoteManager.note.strokes).size());

		// A lasso round the left piece selects it, and a drag moves it 100 down.
		a.setPenMode(a.findViewById(R.id.penToolsSelect));
		// The lasso closes round x 80 to 190 and y 80 to 130, which holds the piece from x 100 to
		// the cut at 200 and not the right piece.
		int[][] lasso = { { 80, 80 }, { 190, 80 }, { 190, 130 }, { 80, 130 }, { 80, 80 } };
		touch(ink, MotionEvent.ACTION_DOWN, 80, 80);
		for (int[] p : lasso)
			touch(ink, MotionEvent.ACTION_MOVE, p[0], p[1]);
		touch(ink, MotionEvent.ACTION_UP, 80, 80);
		// Dragging from y 100 to 200 moves the selection 100 down, so exactly one piece now starts
		// at y 200.
		touch(ink, MotionEvent.ACTION_DOWN, 130, 100);
		touch(ink, MotionEvent.ACTION_MOVE, 130, 150);
		touch(ink, MotionEvent.ACTION_UP, 130, 200);
		List<?> strokes = StrokeGroup.flattenStrokes(NoteManager.note.strokes);
		int moved = 0;
		for (Object o : strokes)
			if (((Stroke) o).points.get(0).y == 200) moved++;
		assertEquals(1, moved);

		// Pausing saves, and reopening the file must give back both pieces.
		c.pause();
		NoteManager.openNoteQuietly(NoteManager.noteFile.getName());
		assertEquals(2, StrokeGroup.flattenStrokes(NoteManager.note.strokes).size());
	}

	@Test
	public void highlightModeTogglesTheTappedWord() {
		mode(1);
		EditText text = (EditText) a.findViewById(R.id.noteText);
		text.getText().insert(0, "one two three\n");
		mode(3);
		View pad = a.findViewById(R.id.touchPad);
		TextView codes = (TextView) a.findViewById(R.id.timeCodes);
		// The tap x adds the width of the time code column to the text's own x, as the touch pad's
		// coordinates include that column. Index 5 lies inside two, so its three characters, 4 to
		// 6, are highlighted.
		float x = codes.getWidth() + text.getLayout().getPrimaryHorizontal(5) + 2;
		float y = text.getLayout().getLineBaseline(0) - 2;
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		touch(pad, MotionEvent.ACTION_UP, x, y);
		assertEquals(Arrays.asList(0, 0, 0, 0, 1, 1, 1, 0), NoteManager.note.highlighting.subList(0, 8));
		assertEquals(1, text.getText().getSpans(0, text.length(), BackgroundColorSpan.class).length);
		// A second tap on the same word clears it.
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		touch(pad, MotionEvent.ACTION_UP, x, y);
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0), NoteManager.note.highlighting.subList(0, 8));
	}

	@Test
	public void photoModeInsertsAPhotoThatMovesLocksAndDeletes() throws Exception {
		mode(4);
		View photos = a.findViewById(R.id.photoPad);
		// A tap on the photo pad opens a chooser with request code 2 rather than inserting at
		// once; its result is fed back through onActivityResult below.
		touch(photos, MotionEvent.ACTION_DOWN, 150, 200);
		touch(photos, MotionEvent.ACTION_UP, 150, 200);
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

		File png = new File(NoteManager.notesDir, "../shot.png");
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		shadowOf(getMainLooper()).idle();
		Bookmark b = NoteManager.note.images.get(0);
		// The 80 x 60 picture is centred on the tap at 150, 200: 150 ± 40 and 200 ± 30.
		assertEquals(new Rect(110, 170, 190, 230), b.rect);
		ViewGroup canvas = (ViewGroup) photos;
		assertEquals(1, canvas.getChildCount());

		// Dragging the photo moves it.
		View photo = canvas.getChildAt(0);
		// The drag inside the photo goes from 40, 30 to 60, 50, so the rect shifts by 20 each way
		// to 130, 190, 210, 250.
		touch(photo, MotionEvent.ACTION_DOWN, 40, 30);
		touch(photo, MotionEvent.ACTION_MOVE, 60, 50);
		touch(photo, MotionEvent.ACTION_UP, 60, 50);
		assertEquals(new Rect(130, 190, 210, 250), NoteManager.note.images.get(0).rect);
		// Its buttons, after the image and the outline: resize, resize, delete, lock.
		ViewGroup frame = (ViewGroup) photo;
		frame.getChildAt(5).performClick();
		// Child 5 is the lock, which sets absolutePosition.
		assertTrue(NoteManager.note.images.get(0).absolutePosition);

		// A file that isn't an image shows the photo error and adds nothing.
		File bad = new File(NoteManager.notesDir, "../bad.png");
		java.nio.file.Files.write(bad.toPath(), "not an image".getBytes());
		a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		shadowOf(getMainLooper()).idle();
		assertEquals(a.getString(R.string.error_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, NoteManager.note.images.size());

		// A second load at a new size, before the first loader has begun, waits without
		// holding the photo's monitor that the loader needs.
		EditableImageView loose = new EditableImageView(a, new BitmapCache(1 << 20));
		// setLoadDeferred(false) lets layout start loading. The thread holds the view's monitor
		// across two layouts at different sizes, and the 5 s join fails the test if the second one
		// waits on a loader that needs that monitor.
		loose.setImageUri(Uri.fromFile(png));
		loose.setLoadDeferred(false);
		Thread loads = new Thread(() -> { synchronized (loose) { loose.layout(0, 0, 40, 30); loose.layout(0, 0, 20, 15); } });
		loads.start();
		loads.join(5000);
		assertFalse(loads.isAlive());

		// Child 4 deletes, which must clear the view, the bookmark and its stored uri.
		frame.getChildAt(4).performClick();
		assertEquals(0, canvas.getChildCount());
		assertEquals(0, NoteManager.note.images.size());
		assertEquals(0, NoteManager.imageUris.size());
	}

	@Test
	public void paperDialogSetsThePaper() {
		// paper is called with its button as the view; clicking the graph choice sets GRAPH and
		// closes the dialog.
		a.paper(a.findViewById(R.id.paperButton));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.paper_graph).performClick();
		assertEquals(PaperStyle.GRAPH, NoteManager.note.background);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void playbackHighlightsWordsAndATapSeeksThere() throws Exception {
		RecordPlayTest.hostDevices();
		a.getSharedPreferences("NotePrefs", 0).edit().putBoolean("hideUpgradeMessage", true).commit();
		a.record(null);
		mode(0);
		EditText text = (EditText) a.findViewById(R.id.noteText);
		text.getText().insert(0, "alpha\n");
		// About 1.5 s passes between typing alpha and omega, so their stamps differ by at least
		// that.
		RecordPlayTest.waitFor(1500);
		text.getText().insert(6, "omega\n");
		long omega = (Long) NoteManager.note.charTimecodes.get(6);
		RecordPlayTest.waitFor(300);
		a.recordPause(null);
		RecordPlayTest.waitFor(200);
		// After the pause the spinner is expected back at position 0.
		assertEquals(0, ((Spinner) a.findViewById(R.id.spinner1)).getSelectedItemPosition());

		// Playing at alpha colours that word only; 1.5 s later both are within the window.
		NotepadController.getInstance().seekTo((Long) NoteManager.note.charTimecodes.get(0), false);
		Spannable spans = text.getText();
		ForegroundColorSpan[] blue = spans.getSpans(0, spans.length(), ForegroundColorSpan.class);
		assertEquals(1, blue.length);
		assertEquals(0, spans.getSpanStart(blue[0]));
		NotepadController.getInstance().seekTo(omega, false);
		assertEquals(2, spans.getSpans(0, spans.length(), ForegroundColorSpan.class).length);

		// A tap on omega seeks the audio there; a long press goes 10 s earlier.
		View pad = a.findViewById(R.id.touchPad);
		float x = ((TextView) a.findViewById(R.id.timeCodes)).getWidth() + text.getLayout().getPrimaryHorizontal(8);
		float y = text.getLayout().getLineBaseline(1) - 2;
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		touch(pad, MotionEvent.ACTION_UP, x, y);
		assertEquals(omega, MediaEngine.getInstance().getPosition(), 50);
		// A down, 2 s of idle looper time and then an up make a long press; omega is about 1.5 s
		// in, so 10 s earlier is expected as 0.
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		touch(pad, MotionEvent.ACTION_UP, x, y);
		assertEquals(0, MediaEngine.getInstance().getPosition(), 50);
	}

	@Test
	public void rotationKeepsModeCaretAndPenTool() {
		mode(2);
		a.setPenMode(a.findViewById(R.id.penToolsEraser));
		// recreate builds a new activity, so a is fetched again and the looper idled before the
		// mode and pen tool are read.
		c.recreate();
		a = c.get();
		shadowOf(getMainLooper()).idle();
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(EditMode.ERASE, ((InkCanvas) a.findViewById(R.id.penPad)).getMode());
	}

	@Test
	public void penScrollButtonsAndPalmGuard() throws Exception {
		mode(1);
		EditText text = (EditText) a.findViewById(R.id.noteText);
		// 80 lines make the text tall enough to scroll in pen mode.
		for (int i = 0; i < 80; i++) text.getText().append("line\n");
		mode(2);
		shadowOf(getMainLooper()).idle();
		ScrollView scroller = (ScrollView) a.findViewById(R.id.scroller);
		// Idling for 1 s and then calling computeScroll lets the scroll run to its end, expected
		// at 60 px; the 30 ms sleep keeps the two button presses apart.
		a.scrollDown(null);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroller.computeScroll();
		assertEquals(60, scroller.getScrollY());
		Thread.sleep(30);
		a.scrollUp(null);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroller.computeScroll();
		assertEquals(0, scroller.getScrollY());

		// Dragging the guard's handle up makes the guard taller.
		View handle = a.findViewById(R.id.palmGuardButton);
		View guard = a.findViewById(R.id.palmGuard);
		long now = SystemClock.uptimeMillis();
		// The handle gets a down at y 300 and a move whose batch goes from 300 to 100, a 200 px
		// drag upward.
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0);
		move.addBatch(now + 10, 10, 100, 1, 1, 0);
		handle.dispatchTouchEvent(move);
		shadowOf(getMainLooper()).idle();
		assertTrue(guard.getLayoutParams().height > 0);

		// The palm rests on the guard and the pen writes above it; the pen lifting last ends
		// the stroke.
		guard(guard, MotionEvent.ACTION_DOWN, 0, 10, 10);
		// Pointer 0 rests on the guard at 10, 10, and pointer 1 writes at y -200, above the guard
		// in its coordinates. The pointer-down action carries index 1 in its index bits.
		guard(guard, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 10, 10, 1, 100, -200);
		guard(guard, MotionEvent.ACTION_MOVE, 0, 10, 10, 1, 200, -200);
		guard(guard, MotionEvent.ACTION_POINTER_UP, 0, 10, 10, 1, 200, -200);
		guard(guard, MotionEvent.ACTION_UP, 1, 200, -200);
		// One stroke must be made, and the palm pointer id is back to -1 once every pointer is up.
		assertEquals(1, StrokeGroup.flattenStrokes(NoteManager.note.strokes).size());
		assertEquals(-1, NotepadController.getInstance().palmPointerId);
	}

	/** Sends a touch of several pointers, each given as id, x and y. */
	static void guard(View v, int action, float... pointers) {
		// Pointers come in threes of id, x and y, so n is the length divided by 3; values left
		// over after the last full three are ignored.
		int n = pointers.length / 3;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = (int) pointers[3 * i];
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = pointers[3 * i + 1];
			at[i].y = pointers[3 * i + 2];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
