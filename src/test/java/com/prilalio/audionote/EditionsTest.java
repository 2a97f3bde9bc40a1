/*
 * Checks behaviour that differs by edition or depends on stored preferences and network services:
 * window titles, the licence refusal, the update notice, error reports, menu items, the rating and
 * about prompts, the Lite upgrade dialog and the hand-over to the full edition. Network cases run
 * a NoticeServer over the temporary folder on a free port and point the app at it through system
 * properties. Many tests first store lastShown as now, so no update notice is fetched during them.
 * Dialogs that arrive from background work are waited for with awaitDialog.
 */
package com.prilalio.audionote;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.prilalio.audionote.amazon.NoteActivityAmazon;
import com.prilalio.audionote.bookmarks.PaperStyle;
import com.prilalio.audionote.amazon.NoteActivityAmazonLite;
import com.prilalio.audionote.lite.NoteActivityLite;
import com.prilalio.audionote.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import stubs.server.NoticeServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (every edition), 15 to 20: menus, dialogs, licence, notices, reports, store links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogArgs.class)
public class EditionsTest {
	/**
	 * The folder the NoticeServer serves notices from and writes reports into; it is made fresh
	 * for each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Statics and storage are reset so each test behaves like a new launch.
		AppState.freshProcess();
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE; these preferences persist across the activities built within one
		// test.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Waits for a background thread's result to reach the main looper. */
	static AlertDialog awaitDialog() throws Exception {
		// Polls up to 100 times, 50 ms apart, for about 5 seconds at most; idling the looper each
		// round lets a posted result show its dialog. Returns null if none appears.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void everyEditionStartsWithItsName() {
		// A notice shown just now means none is fetched at start, so only the title is checked.
		prefs("NotePrefs").edit().putLong("lastShown", new Date().getTime()).commit();
		assertEquals("AudioNote - New", Robolectric.buildActivity(NoteActivityAmazon.class).setup().get().getTitle().toString());
		// Both editions share NoteManager's statics, so the process is reset between the two
		// launches.
		AppStateReset();
		assertEquals("AudioNote Lite - New", Robolectric.buildActivity(NoteActivityAmazonLite.class).setup().get().getTitle().toString());
	}

	/**
	 * Wraps freshProcess so that a test method which declares no checked exceptions can call it.
	 */
	private static void AppStateReset() {
		try { AppState.freshProcess(); } catch (Exception e) { throw new RuntimeException(e); }
	}

	@Test
	public void fullEditionIsRefusedByTheLicenceServerAndCloses() throws Exception {
		// The licence check here is refused, and its dialog appears only once the looper has run.
		NoteActivity full = Robolectric.buildActivity(NoteActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(full.getString(R.string.dont_allow), message(dialog));
		assertFalse(LicenseCheckActivity.licensed);
		// The screen stays open until the refusal is acknowledged.
		assertFalse(full.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(full.isFinishing());
	}

	@Test
	public void updateNoticeIsFetchedAtMostEvery18Hours() throws Exception {
		// The server serves files from the temporary folder, so this file's text is the notice.
		Files.write(new File(tmp.getRoot(), "audionote-android.txt").toPath(), "Sale today".getBytes());
		// Port 0 lets the server pick a free port, which start returns.
		NoticeServer server = new NoticeServer(0, tmp.getRoot());
		System.setProperty("audionote.notices", "http://127.0.0.1:" + server.start() + "/notify/");
		try {
			NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
			AlertDialog notice = awaitDialog();
			assertEquals("Sale today", message(notice));
			// Showing the notice records its time in lastShown.
			long shown = prefs("NotePrefs").getLong("lastShown", 0);
			assertTrue(shown > 0);
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			// The notice's positive button opens the full edition's store page.
			assertEquals("market://details?id=com.prilalio.audionote", shadowOf(a).getNextStartedActivity().getDataString());

			// Within 18 hours nothing is fetched; a missing notice (404) shows nothing either.
			AppState.freshProcess();
			ShadowAlertDialog.reset();
			Robolectric.buildActivity(NoteActivityLite.class).setup();
			// lastShown is only moments old, so no notice is fetched and awaitDialog gives up with
			// null.
			assertNull(awaitDialog());
			AppState.freshProcess();
			// Moving lastShown back 18 hours, 64,800,000 ms, makes a fetch due; with the file
			// deleted the server answers 404.
			prefs("NotePrefs").edit().putLong("lastShown", shown - 18 * 3600 * 1000).commit();
			new File(tmp.getRoot(), "audionote-android.txt").delete();
			Robolectric.buildActivity(NoteActivityLite.class).setup();
			assertNull(awaitDialog());
			// lastShown keeps the value written above, so the missing notice is not recorded as
			// shown.
			assertEquals(shown - 18 * 3600 * 1000, prefs("NotePrefs").getLong("lastShown", 0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void errorReportIsPostedWithDeviceAndVersion() throws Exception {
		NoticeServer server = new NoticeServer(0, tmp.getRoot());
		// Sends reports to the local server, which writes each one as a numbered file under
		// reports in the temporary folder.
		System.setProperty("audionote.reports", "http://127.0.0.1:" + server.start() + "/cgi-bin/android_error_reporter.php");
		try {
			prefs("NotePrefs").edit().putLong("lastShown", new Date().getTime()).commit();
			Robolectric.buildActivity(NoteActivityLite.class).setup();
			AudioNoteApplication.postError("testing", new IllegalStateException("boom"));
			File report = new File(tmp.getRoot(), "reports/report-1.txt");
			// The report arrives asynchronously, so the test polls for the file for about 5
			// seconds at most.
			for (int i = 0; i < 100 && !report.exists(); i++) Thread.sleep(50);
			String body = new String(Files.readAllBytes(report.toPath()), "UTF-8");
			// The body carries the package name, the version and the exception's type and message.
			assertTrue(body.contains("package_name=AudioNote"));
			assertTrue(body.contains("package_version=1.0"));
			assertTrue(body.contains("IllegalStateException: boom"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void menuItemsAndTheirDialogs() throws Exception {
		prefs("NotePrefs").edit().putLong("lastShown", new Date().getTime()).commit();
		// A device without a menu key.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
		// Upgrade points at the full edition's package, Rate at the Lite package.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.upgrade));
		assertEquals("market://details?id=com.prilalio.audionote", shadowOf(a).getNextStartedActivity().getDataString());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.support));
		assertEquals("http://vendor.example/support/", shadowOf(a).getNextStartedActivity().getDataString());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
		assertEquals("market://details?id=com.prilalio.audionote.lite", shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals(21, prefs("Analytics").getInt("launchCount", 0));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about title joins the edition name and its version.
		assertEquals("AudioNote Lite v 1.0", shadowOf(about).getTitle().toString());
		// The about dialog's negative button opens the Lite edition's store page.
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("market://details?id=com.prilalio.audionote.lite", shadowOf(a).getNextStartedActivity().getDataString());

		// Dialog 3's positive button starts no activity.
		a.showDialog(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());

		// New keeps the paper and puts the cursor in the empty title.
		NoteManager.note.background = PaperStyle.GRAPH;
		// The paper set on the current note survives New.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		// Runs a second of delayed main-looper work before the focus is checked.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(PaperStyle.GRAPH, NoteManager.note.background);
		assertTrue(a.findViewById(R.id.title).hasFocus());

		// Without a menu key the overflow button opens the same menu, Upgrade included.
		View overflow = a.findViewById(R.id.menu_overflow);
		// With no menu key the overflow button is shown.
		assertEquals(View.VISIBLE, overflow.getVisibility());
		a.menuClick(overflow);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.upgrade).isVisible());
	}

	@Test
	public void ratingPromptOnThe11thLaunchAndAboutAfterAnUpgrade() throws Exception {
		prefs("NotePrefs").edit().putLong("lastShown", new Date().getTime()).commit();
		// lastLaunchVersion 1 with launchCount 10: this launch makes the count 11, which brings up
		// the rating prompt.
		prefs("Analytics").edit().putInt("lastLaunchVersion", 1).putInt("launchCount", 10).commit();
		NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
		assertEquals(a.getString(R.string.rate_prompt), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(11, prefs("Analytics").getInt("launchCount", 0));

		AppState.freshProcess();
		ShadowAlertDialog.reset();
		// With lastLaunchVersion 0 the launch counts as the first after an upgrade: the about
		// dialog shows and launchCount restarts at 1.
		prefs("Analytics").edit().putInt("lastLaunchVersion", 0).commit();
		a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
		assertEquals("AudioNote Lite v 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, prefs("Analytics").getInt("launchCount", 0));
	}

	@Test
	public void liteUpgradeDialogBeforeRecordingCanBeHidden() throws Exception {
		prefs("NotePrefs").edit().putLong("lastShown", new Date().getTime()).commit();
		NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class).setup().get();
		RecordPlayTest.hostDevices();
		a.record(null);
		a.recordPause(null);
		// Waits 200 ms for the upgrade dialog, which appears once recording is started and paused.
		RecordPlayTest.waitFor(200);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upgrade_msg), message(upgrade));
		((CheckBox) upgrade.findViewById(R.id.dont_show_checkbox)).setChecked(true);
		// Checking the box stores hideUpgradeMessage at once, before any button is pressed.
		assertTrue(prefs("NotePrefs").getBoolean("hideUpgradeMessage", false));

		// Upgrade opens the store chooser, whose buttons go to each store.
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Upgrade opens a chooser of app stores.
		shadowOf(getMainLooper()).idle();
		AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upgrade_app_stores), shadowOf(stores).getTitle().toString());
		((android.view.ViewGroup) shadowOf(stores).getView()).getChildAt(1).performClick();
		// Child 1 of the chooser's view opens the second store's link for the full edition's
		// package.
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("amzn://apps/android?p=com.prilalio.audionote&"));
	}

	@Test
	public void liteHandsOverToTheFullEditionWhenInstalled() throws Exception {
		ComponentName full = new ComponentName("com.prilalio.audionote", "com.prilalio.audionote.NoteActivity");
		// Registers the full edition's launcher activity so the Lite edition finds it installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(full);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(full, launcher);

		NoteActivityLite a = Robolectric.buildActivity(NoteActivityLite.class,
			new Intent().putExtra("com.prilalio.audionote.open", "Talk.audionote")).setup().get();
		// Lite finishes itself, starts the full edition with the same open extra, and shows a
		// toast saying it is switching.
		assertTrue(a.isFinishing());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(full, started.getComponent());
		assertEquals("Talk.audionote", started.getStringExtra("com.prilalio.audionote.open"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("switching"));
	}
}
