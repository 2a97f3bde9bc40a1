/*
 * Runs the main note screen, tying the open note in NoteManager to audio recording and playback in
 * the MediaEngine singleton. onCreate registers this activity as the engine's playback, progress,
 * error and interrupt listener and as NoteManager's listener; onDestroy clears them all. Engine
 * callbacks store values on NoteManager.note or in fields and hand view work to runOnUiThread
 * tasks. The lifecycle methods hold shared state: onStart takes the wake lock and attaches
 * NotepadController, onResume starts the autosave timer, onPause cancels it and saves, and onStop
 * releases both. Photo and note-list results come back through onActivityResult, under request
 * codes 2 and 1.
 */
package com.prilalio.audionote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilalio.audionote.bookmarks.Bookmark;
import com.prilalio.audionote.bookmarks.PaperStyle;
import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.media.AudioCodec;
import com.prilalio.audionote.view.EditMode;
import com.prilalio.audionote.view.ImageSpinnerAdapter;
import com.prilalio.audionote.view.InkCanvas;
import com.prilalio.audionote.view.PhotoCanvas;
import com.prilalio.util.ScreenMetrics;
import com.prilalio.util.StorageChecker;
import com.prilalio.util.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * The raw-type warning is silenced for the raw Class and AdapterView parameters in onError,
 * onItemSelected and onNothingSelected. Implementing the listener interfaces directly lets
 * MediaEngine and NoteManager call back into this one object.
 */
@SuppressWarnings("rawtypes")
public class NoteActivity extends LicenseCheckActivity implements DialogInterface.OnCancelListener,
AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, ErrorHandler, CallInterruptListener,
PlaybackCallback, ProgressListener, RecordingWrittenListener {

	/**
	 * Static, so it applies to every instance; when true in a non-lite build, onCreate calls
	 * checkLicense.
	 */
	public static boolean autoStart = true;
	/**
	 * Static switch for the lite build: it enables the five-minute recording cap, the upgrade menu
	 * item, the periodic update check and the hand-off to an installed full version.
	 */
	public static boolean isLite = false;

	/**
	 * Stays true until the first onResume completes; while true, dismissPopups gives no tap
	 * feedback.
	 */
	boolean firstLaunch = true;
	/**
	 * Set from the result of NoteManager.initialize; it changes how onRecordingWritten and
	 * onCancel behave.
	 */
	boolean recovering = false;
	private boolean fullscreen = false;
	Vibrator vibrator;
	long lastPosition = 0;
	/**
	 * Volatile because onRecordingWritten writes it while pauseAudio polls it in a sleep loop,
	 * possibly from another thread; without it the loop might never see the update.
	 */
	volatile boolean pauseAcknowledged = false;
	/**
	 * Counts record ticks so that storage is checked only on every 100th tick rather than on each
	 * one.
	 */
	long tickCount = 0;
	/**
	 * Set by record() or by the tick handler once the low-cache warning has been shown, so
	 * onRecordTick does not queue the warning again.
	 */
	boolean warnedRecordLimit = false;
	/**
	 * Last millisecond position reported by onRecordTick.
	 */
	long recordPosition;
	boolean isLandscape;
	boolean fullScreenLandscape;
	/**
	 * Fallback saved in onSaveInstanceState when the palm guard view has not been measured (height
	 * 0 or less).
	 */
	int palmGuardHeight = 0;

	/**
	 * Caret range and spinner index, written by onSaveInstanceState and onItemSelected and applied
	 * again in onResume.
	 */
	private int caretPosition, caretPositionEnd, spinnerPosition;
	/**
	 * Scroll offset converted to dp with ScreenMetrics.toDp, so it does not depend on screen
	 * density.
	 */
	int scrollOffset;
	private SeekBar seekBar;
	ScrollView scroller;
	/**
	 * Five entries starting with touch mode; used whenever the engine is not recording.
	 */
	ImageSpinnerAdapter touchModeAdapter;
	/**
	 * Same entries without touch mode, used while recording; its indices are one lower than the
	 * touch adapter's for the same mode.
	 */
	ImageSpinnerAdapter textModeAdapter;
	Spinner spinner;
	private PowerManager.WakeLock wakeLock;
	Timer timer;
	ProgressDialog recoveryDialog;
	AppDialogs dialogHelper;

	/**
	 * Compared in onCreate with the lower-cased Wi-Fi connection address.
	 */
	private String[] macAddresses = {
		"02:00:00:00:00:01",
		"02:00:00:00:00:02"
	};

	/**
	 * Centre for the next inserted photo; when null, onActivityResult places the photo at 100,100.
	 */
	private Point photoTouchPoint;
	/**
	 * Camera output target; its path is saved in instance state so that a recreated activity can
	 * still find the camera's file.
	 */
	private File photoFile;
	/**
	 * True once bindService has been called; the bind, unbind and stop helpers check it so
	 * unbindService runs once per binding.
	 */
	boolean serviceBound = false;
	private NoteMenuPresenter menuHelper;
	private ServiceConnection serviceConnection = new NoteServiceConnection(this);
	MediaService mediaService;

	
	/**
	 * Convenience form that assumes the window has focus.
	 */
	void setFullscreen(boolean fullscreenEnabled) {
		setFullscreen(fullscreenEnabled, true);
	}

	/**
	 * Returns before updating the fullscreen field below API 19, so onWindowFocusChanged never
	 * reapplies it there. Navigation is hidden only when the visible frame reaches the display's
	 * right edge: a display 1080 wide with frame right 1080 gets the flags, while a frame ending
	 * at 960 (nav bar on the right) gets 0, which also restores normal bars.
	 */
	private void setFullscreen(boolean fullscreenEnabled, boolean windowHasFocus) {
		boolean wasFullscreen = fullscreen;
		if(android.os.Build.VERSION.SDK_INT < 19) return; // No KITKAT. No support. That's ok.

		fullscreen = fullscreenEnabled;
		Rect rectangle = new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

		// Make sure the right edge is at the right edge of the screen,
		// otherwise the nav bar is at the right.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		boolean fullWidth = (metrics.widthPixels == rectangle.right);
		// Immersive sticky lets the user swipe the bars back briefly without clearing the flags;
		// passing 0 shows them again.
		int newUiOptions = (fullscreen && fullWidth && windowHasFocus) ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
	 	window.getDecorView().setSystemUiVisibility(newUiOptions);
	}

	/**
	 * Minutes and seconds come from integer division; 125000 ms gives 125000/1000/60 = 2 and
	 * 125000%60000/1000 = 5, shown as "2:05". Playback shows position over recorded duration,
	 * recording shows only the position after the recording label.
	 */
	void updateTimecode(long position) {
		final TextView label = (TextView) findViewById(R.id.label_timecode);
		final long duration = NoteManager.note.recordDuration;
		if(!MediaEngine.getInstance().isRecording()) {
			// Playback
			seekBar.setVisibility(View.VISIBLE);
			// A note without audio files shows the no-audio text and hides the seek bar,
			// overriding the VISIBLE set just above.
			if(NoteManager.note.audioFiles.size() == 0) {
				label.setText(R.string.no_audio);
				seekBar.setVisibility(View.INVISIBLE);
			} else {
				label.setText(String.format(
					"%d:%02d / %d:%02d",
					position / 1000 / 60,
					position % 60000 / 1000,
					duration / 1000 / 60,
					duration % 60000 / 1000
				));
			}
		} else {
			// Recording
			label.setText(String.format(
				"%s %d:%02d",
				getString(R.string.recording),
				position / 1000 / 60,
				position % 60000 / 1000
			));
		}
	}

	/**
	 * Pauses recording, waiting until the pause is acknowledged, and pauses playback.
	 */
	private void pauseAudio() throws IOException {
		if(MediaEngine.getInstance().isRecording()) {
			// Cleared before recordPause so that an earlier acknowledgement cannot end this wait
			// too early.
			pauseAcknowledged = false;
			MediaEngine.getInstance().recordPause();
			// Spins on the calling thread until onRecordingWritten sets pauseAcknowledged from the
			// engine's callback; if that callback never fires while not recovering, this loop
			// never returns, and run on the UI thread it blocks the UI for that whole time.
			while(!(pauseAcknowledged)) {
				try {
					Thread.sleep(10);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Playback is checked after recording, so one call pauses whichever is active.
		if(MediaEngine.getInstance().isPlaying()) {
			MediaEngine.getInstance().pause();
		}
	}


	/**
	 * The position is stored on the note before the refresh is queued, because refreshUi reads
	 * NoteManager.note.playbackPosition for the timecode and notepad seek.
	 */
	@Override
	public void onPlaybackPosition(long milliseconds) {
		NoteManager.note.playbackPosition = milliseconds;
		runOnUiThread(new RefreshViewTask(this));
	}

	/**
	 * The chooser's main intent picks an existing image; camera capture is added as an extra
	 * option only when the device has a camera. The camera is told to write into photoFile, and
	 * the result arrives in onActivityResult with request code 2.
	 */
	public void launchPhotoPicker(Point insertPoint) {
		photoTouchPoint = insertPoint;
		Intent selector = new Intent(Intent.ACTION_GET_CONTENT);
		selector.setType("image/*");
		Intent picker = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoFile = NoteManager.getImageFile();
		picker.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		picker.putExtra("return-data", true);
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INTENT, selector);
		chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.insert_photo));
		Intent[] options = {picker};
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, options);
		}
		startActivityForResult(chooser, 2);
	}

	@Override
	public boolean onError(Class source, Throwable t) {
		// Errors from AudioCodec count as recording failures and anything else as playback
		// failures; a null throwable is printed but not posted. In both cases the media service is
		// stopped and true is returned.
		if(source.equals(AudioCodec.class)) {
			if(t != null) AudioNoteApplication.postError("onError:Record", t);
			System.err.println("RECORD FAILED");
			runOnUiThread(new ShowRecordErrorTask(this));
		} else {
			if(t != null) AudioNoteApplication.postError("onError:Playback", t);
			System.err.println("PLAYBACK FAILED");
			runOnUiThread(new ShowPlaybackErrorTask(this));
		}
		stopMediaService();
		return true;
	}

	@Override
	public void onAudioStopped() {
		try {
			pauseAudio();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRecordTick(long milliseconds) {
		recordPosition = milliseconds;
		runOnUiThread(new RefreshNoteTask(this));
		// For lite builds, 300000 ms gives 300 >= 300 and queues the stop task; it is queued again
		// on each tick until recording actually stops.
		if(NoteActivity.isLite && milliseconds / 1000 >= 5 * 60) {
		 	runOnUiThread(new StopRecordingLiteLimitTask(this));
		}
		tickCount++;
		// On every 100th tick, low total space stops the recording, while merely low cache space
		// queues a single warning.
		if(tickCount % 100 == 0) {
			if(StorageChecker.isLowOnSpace()) {
				runOnUiThread(new StopRecordingStorageFullTask(this));
			}
			else if(!warnedRecordLimit && StorageChecker.isCacheSpaceLow()) {
				warnedRecordLimit = true;
				runOnUiThread(new WarnLowStorageTask(this));
			}
		}
	}

	@Override
	public void onRecordingWritten(boolean failed) {
		// During recovery the write result only picks the success or failure task, and
		// pauseAcknowledged is left unchanged.
		if(recovering) {
			if(failed) {
				runOnUiThread(new RecoveryFailedTask(this));
			} else {
				runOnUiThread(new RecoverySucceededTask(this));
			}
		} else {
			if(failed) {
				runOnUiThread(new PauseQuietlyTask(this));
			} else {
				// saveCurrent finishes before pauseAcknowledged is set below, so a waiting
				// pauseAudio returns only after the note has been saved or the save failed.
				try {
					NoteManager.saveCurrent();
				} catch(IOException e) {
					e.printStackTrace();
					runOnUiThread(new ShowIoErrorTask(this));
				}
				runOnUiThread(new RestoreTitleTask(this));
			}
			pauseAcknowledged = true;
		}
	}

	@Override
	public void onPlaybackComplete() {
		stopMediaService();
		// Setting position to the full duration makes the timecode read as finished, for example
		// "3:10 / 3:10".
		NoteManager.note.playbackPosition = NoteManager.note.recordDuration;
		runOnUiThread(new RefreshViewAndControlsTask(this));
	}


	/**
	 * The seek bar takes the engine's live position, while the timecode and notepad take the
	 * note's stored position; preservePosition is passed unchanged to NotepadController.seekTo.
	 */
	void refreshUi(boolean preservePosition) {
		final SeekBar seek = (SeekBar) findViewById(R.id.seekBar);
		seek.setProgress((int) MediaEngine.getInstance().getPosition());
		updateTimecode(NoteManager.note.playbackPosition);
		NotepadController.getInstance().seekTo(NoteManager.note.playbackPosition, preservePosition);
	}

	/**
	 * Only plays the dialog helper's tap feedback, and not until onResume has run once.
	 */
	public void dismissPopups() {
		if(!firstLaunch) {
			dialogHelper.performTapFeedback();
		}
	}

	public void newNote(boolean addTitle) {
		try {
			// Pausing first makes any running recording finish writing before the current note is
			// replaced.
			pauseAudio();
			/** Keep the paper style of the previous note */
			PaperStyle paperStyle = PaperStyle.WHITE_LINED;
			// Without a previous note the new one uses white lined paper.
			if(NoteManager.note != null) {
				paperStyle = NoteManager.note.background;
			}
			NoteManager.openEmptyNote();
			NoteManager.note.background = paperStyle;
			MediaEngine.getInstance().openPlayer();
			// Index 1 in the touch adapter is text mode; focusing the title waits 500 ms so the
			// mode switch and layout can settle first.
			if(addTitle) {
				updateTitle();
				spinner.setSelection(1);
				spinner.postDelayed(new FocusTitleTask(this), 500);
			}
		} catch(IOException e) {
			// An IOException anywhere in opening the empty note or player shows dialog 0.
			showDialog(0);
		}
	}

	public void updateControls() {
		if(NoteManager.note == null) return;
		// Transport controls need at least one recorded millisecond; a new note with duration 0
		// disables play, pause, fast-forward, rewind and seek.
		final boolean canPlay = (NoteManager.note.recordDuration > 0);
		findViewById(R.id.play).setEnabled(canPlay);
		findViewById(R.id.pause).setEnabled(canPlay);
		findViewById(R.id.ff).setEnabled(canPlay);
		findViewById(R.id.rewind).setEnabled(canPlay);
		findViewById(R.id.seekBar).setEnabled(canPlay);
		boolean isRecording = MediaEngine.getInstance().isRecording();
		boolean isPlaying = MediaEngine.getInstance().isPlaying();

		if(isRecording) {
			findViewById(R.id.record).setVisibility(View.GONE);
			findViewById(R.id.recordPause).setVisibility(View.VISIBLE);

			findViewById(R.id.play).setEnabled(false);
			findViewById(R.id.ff).setEnabled(false);
			findViewById(R.id.rewind).setEnabled(false);
			findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
			// Avoid sending out of bounds values when selected items are removed
			int selectedIndex = Math.max(0, spinner.getSelectedItemPosition() - 1);
			// Swapping to the text adapter moves each mode down one index: touch index 3
			// (highlight) becomes 2, still highlight, and touch index 0 becomes max(0, -1) = 0,
			// text mode.
			spinner.setAdapter(textModeAdapter);
			spinner.setSelection(selectedIndex);
		} else {
			// The playing branch changes only the play, pause and record buttons and leaves the
			// spinner as it is.
			if(isPlaying) {
				findViewById(R.id.play).setVisibility(View.GONE);
				findViewById(R.id.pause).setVisibility(View.VISIBLE);
				findViewById(R.id.record).setEnabled(false);
			} else {
				findViewById(R.id.play).setVisibility(View.VISIBLE);
				findViewById(R.id.pause).setVisibility(View.GONE);
				findViewById(R.id.record).setEnabled(true);
				findViewById(R.id.record).setVisibility(View.VISIBLE);
				findViewById(R.id.recordPause).setVisibility(View.GONE);
				findViewById(R.id.seekBar).setVisibility(NoteManager.note.audioFiles.size() > 0 ? View.VISIBLE : View.INVISIBLE);

				// Restore selection based on previous state
				boolean wasTextMode = (spinner.getAdapter() == textModeAdapter);
				// Returning from text mode selects touch mode at index 0; otherwise the
				// touch-adapter index is kept.
				int position = spinner.getSelectedItemPosition();
				spinner.setAdapter(touchModeAdapter);
				if(wasTextMode) {
					spinner.setSelection(0);
				} else {
					spinner.setSelection(position);
				}
			}
		}

	}

	void startMediaService(boolean showNotification) {
		// The static flag is set before the service starts so it can read it; record passes true
		// and play passes false.
		MediaService.foregroundMode = showNotification;
		Intent serviceIntent = new Intent(this, MediaService.class);
		// The service is both started and bound, so it keeps running after unbindMediaService
		// until stopMediaService calls stopService.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	void refreshView() {
		refreshUi(true);
	}

	/**
	 * Each transport handler reports and prints engine exceptions instead of letting them reach
	 * the framework.
	 */
	public void ff(View target) {
		dismissPopups();
		try {
			MediaEngine.getInstance().fastForward();
			refreshView();
		} catch (Exception e) {
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
		}
	}

	void updateTitle() {
		// The title becomes the app name plus the note's file name, or the new-note text when
		// there is no file yet.
		setTitle(String.format("%s - %s",
			getString(isLite ? R.string.app_name_lite : R.string.app_name),
			(NoteManager.noteFile != null) ? NoteManager.noteFile.getName() : getString(R.string.new_title)
		));
		// Needs NoteManager.note to be set; the seek bar range is reset to the new note's duration
		// before its position is applied.
		NotepadController.getInstance().reloadNote();
		final SeekBar seek = (SeekBar) findViewById(R.id.seekBar);
		seek.setMax((int) NoteManager.note.recordDuration);
		seek.setProgress((int) NoteManager.note.playbackPosition);
		updateTimecode(NoteManager.note.playbackPosition);
		scroller.scrollTo(0, 0);
		updateControls();
	}

	public void openNote() {
		try {
			pauseAudio();
		} catch(IOException e) {
			AudioNoteApplication.postError("open.stopAudio", e);
		}
		// The list screen opens at the current folder and answers with request code 1.
		Intent open = new Intent(this, NoteListFragmentActivity.class);
		open.putExtra("folder", NoteManager.getCurrentPath());
		startActivityForResult(open, 1);
	}

	public void deleteNote() {
		try {
			pauseAudio();
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Dialog 256 is shown only after audio has been paused.
		showDialog(256);
	}

	void bindMediaService() {
		if(!serviceBound) {
			bindService(new Intent(this, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	void unbindMediaService() {
		// Only unbinds; a started service keeps running, which is how onDestroy leaves playback or
		// recording going.
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	void stopMediaService() {
		// Stops the service only while bound, so it is not stopped when no binding is recorded.
		if(serviceBound) {
			unbindService(serviceConnection);
			stopService(new Intent(NoteActivity.this, MediaService.class));
			serviceBound = false;
		}
	}

	public void menuClick(View target) {
		// menuHelper is created in onCreate only when the overflow view is shown, which needs API
		// 14 or later and no permanent menu key.
		menuHelper.showMenu(target);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			// Request 1 succeeds on RESULT_OK unless the result carries error="true"; a missing
			// intent also passes this test.
			if(resultCode == RESULT_OK && (data == null || !"true".equals(data.getStringExtra("error")))) {
				try {
					// The playback callback is detached while the note is swapped and reattached
					// in the finally block, so position updates are not written into
					// NoteManager.note in the meantime.
					MediaEngine.getInstance().setPlaybackCallback(null);
					pauseAudio();
					// deepScan is false if openNoteQuietly itself throws and true if the note
					// opened but openPlayer failed, so the full open scans deeply only in the
					// second case.
					boolean deepScan = false;
					try {
						if(data.getStringExtra("filename") != null) {
							NoteManager.openNoteQuietly(data.getStringExtra("filename"));
							deepScan = true;
							MediaEngine.getInstance().openPlayer();
						} else {
							// A result with a folder but no filename means a new note in that
							// folder; the early return skips the position reset, but the finally
							// still reattaches the callback.
							String folder = data.getStringExtra("folder");
							if(folder != null) NoteManager.setCurrentFolder(folder);
							newNote(false);
							return;
						}
					} catch(Exception e) {
						// Opening failed: try to recover the note
						NoteManager.openNoteFull(data.getStringExtra("filename"), true, deepScan);
						// A recovered note is marked modified so that the next save writes the
						// repaired state, and dialog 65536 tells the user.
						MediaEngine.getInstance().openPlayer();
						NoteManager.note.markModified();
						showDialog(65536);
					}
					// Zeroed so onResume puts the spinner, caret and scroll at the start of the
					// newly opened note.
					spinnerPosition = 0;
					scrollOffset = 0;
					caretPosition = 0;
				} catch(Exception e) {
					e.printStackTrace();
					showDialog(4);
					newNote(false);
				} finally {
					MediaEngine.getInstance().setPlaybackCallback(this);
				}
			} else {
				// A cancelled result without an error extra is ignored.
				if(data != null && data.getStringExtra("error") != null && data.getStringExtra("error").equals("true")) {
					showDialog(0);
				}
			}
		}
		else if(requestCode == 2 && resultCode == RESULT_OK) {
			// The whole import holds the NoteManager class lock while images and URIs are appended
			// and read back by index.
			synchronized(NoteManager.class) {
				Uri photoUri;
				if(data != null && data.getData() != null) {
					photoUri = data.getData();
					Log.e("Photo", "data = " + data.toString());
					if(photoUri != null) {
						try {
							String scheme = photoUri.getScheme();
							// A URI without a scheme gives a null here, and the exception is
							// caught below to show dialog 3.
							if(scheme.equals("file")) {
								NoteManager.addImage(photoUri.getPath());
								// The code reads back the last entries of imageUris and
								// note.images, so it relies on addImage and importPhoto appending
								// the new photo at the end.
								photoUri = NoteManager.imageUris.get(NoteManager.imageUris.size() - 1);
							}
							else if(scheme.equals("content")) {
								try {
									// Enumerate content providers on the device
									List<String> authorities = new ArrayList<String>(128);
									// Collects the authority of every content provider in
									// installed packages so the host can be tested against them.
									if (authorities.isEmpty()) {
										PackageManager pm = getPackageManager();
										List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
										for (PackageInfo packageInfo : packages) {
											ProviderInfo[] providers = packageInfo.providers;
											if (providers != null) {
												for (ProviderInfo provider : providers) {
													authorities.add(provider.authority);
												}
											}
										}
										if (authorities.isEmpty()) {
											authorities.add("");
										}
									}
									String host = photoUri.getHost();
									// A gallery-style host that no installed provider declares is
									// rewritten to a fixed gallery provider authority before the
									// query.
									if (host.contains("gallery3d") && !authorities.contains(host)) {
										photoUri = Uri.parse(photoUri.toString().replaceFirst(photoUri.getHost(), "com.google.android.gallery3d.provider"));
									}

									// Find photo data location in provider fields
									Cursor cursor = null;
									// Default name for the stream copy when the query fails before
									// the display name is read.
									String filename = "image.jpg";
									try {
										String[] projection = {
												MediaStore.Images.ImageColumns.DATA,
												MediaStore.Images.ImageColumns.MIME_TYPE,
												MediaStore.Images.ImageColumns.DISPLAY_NAME,
												MediaStore.Images.ImageColumns.TITLE
										};
										cursor = getContentResolver().query(photoUri, projection, null, null, null);
										int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
										cursor.moveToFirst();
										String absolutePath = cursor.getString(column_index_data);
										// Column 2 is DISPLAY_NAME in the projection above.
										filename = cursor.getString(2);
										// A null or empty path throws on purpose, which sends
										// control to the stream-copy fallback below.
										if (absolutePath != null && !absolutePath.equals("")) {
											NoteManager.addImage(absolutePath);
										} else {
											throw new Exception();
										}
									} catch (Exception e) {
										// No usable file path: copy the photo from the provider's stream
										InputStream inputStream = null;
										try {
											// The photo is copied from the provider's stream under
											// the display name, or under image.jpg if that was
											// never read.
											inputStream = getContentResolver().openInputStream(photoUri);
											NoteManager.importPhoto(inputStream, filename);
										} finally {
											if (inputStream != null) {
												inputStream.close();
											}
										}
									} finally {
										if (cursor != null) {
											cursor.close();
										}
									}
									photoUri = NoteManager.imageUris.get(NoteManager.imageUris.size() - 1);
								} catch(Exception e) {
									AudioNoteApplication.postError("choosePhoto: " + photoUri, e);
									showDialog(3);
									return;
								}
							}
							else {
								// Schemes other than file and content end in dialog 3 through the
								// catch below.
								throw new IOException("Unsupported scheme: " + scheme);
							}
						} catch(Exception e) {
							AudioNoteApplication.postError("choosePhoto: " + photoUri, e);
							showDialog(3);
							return;
						}
					}
				} else {
					try {
						boolean noCamera = false;
						if (photoFile != null) {
							// Waits up to 10 × 100 ms, one second, for the camera to write the
							// file; the sleeps stop once it exists.
							for (int i = 0; i < 10; i++) {
								if (!photoFile.exists()) Thread.sleep(100);
							}
							if (!photoFile.exists()) {
								Log.e("Photo", "Camera file not written: " + photoFile);
								// Falls back to the most recent MediaStore image, sorted by
								// DATE_TAKEN descending; column 1 is its DATA path.
								String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
								Cursor photoCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
								try {
									photoCursor.moveToFirst();
									Log.e("Photo", "Import: " + photoCursor.getString(1));
									NoteManager.addImage(photoCursor.getString(1));
								} finally {
									photoCursor.close();
								}
								photoUri = NoteManager.imageUris.get(NoteManager.imageUris.size() - 1);
							} else {
								NoteManager.addImage(photoFile.getAbsolutePath());
								photoUri = Uri.fromFile(photoFile);
							}
						} else {
							// Without a recorded output file the camera result cannot be located,
							// so dialog 3 is shown.
							Log.e("Photo", "No photo file from camera: " + photoFile);
							noCamera = true;
							photoUri = null;
						}
						if (noCamera) {
							showDialog(3);
							return;
						}
					} catch(Exception e) {
						AudioNoteApplication.postError("cameraPhoto", e);
						e.printStackTrace();
						showDialog(3);
						return;
					}
				}
				// The bookmark added by addImage or importPhoto is the last image of the note.
				Bookmark bookmark = NoteManager.note.images.get(NoteManager.note.images.size() - 1);
				Log.i("importPhoto", "id = " + bookmark);
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the bounds are decoded, so the size is known without loading the
					// pixels; a width or height of 0 or less (-1 on a decoding error) means the
					// file is not a readable image.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(photoUri.getPath(), options);
					int width = options.outWidth;
					int height = options.outHeight;
					Log.e("Photo", "photo dimensions: "+width + " x "+height+" : "+photoUri.getPath());
					if(height <= 0 || width <= 0) throw new IOException("Bad Image");
					try {
						// If the engine cannot report a position, the bookmark keeps its existing
						// timecode.
						bookmark.timecode = MediaEngine.getInstance().getPosition();
					} catch(Exception ex) {
					}
					Log.i("importPhoto", "id = "+bookmark);
					int x = 100, y = 100;
					if(photoTouchPoint != null) {
						x = photoTouchPoint.x;
						y = photoTouchPoint.y;
					}
					// The rectangle is centred on the touch point: a 200×100 photo at (300,400)
					// gets (200,350)-(400,450). Halving with integer division makes a 201-pixel
					// width span 200.
					bookmark.rect = new Rect(x - width/2, y - height/2,
						x + width/2, y + height/2
					);
					Log.i("importPhoto", "id = "+bookmark);
					PhotoCanvas photoCanvas = (PhotoCanvas) findViewById(R.id.photoPad);
					photoCanvas.addPhotoWithBounds(bookmark, photoUri, true);
					Log.i("importPhoto", "id = "+bookmark);
				} catch (Throwable e) {
					// The deliberate Bad Image failure is not posted; in all failure cases the new
					// bookmark and its URI are removed again.
					if(!"Bad Image".equals(e.getMessage())) {
						AudioNoteApplication.postError("photoImport", e);
					}
					NoteManager.note.images.remove(bookmark);
					NoteManager.imageUris.remove(NoteManager.imageUris.size() - 1);
					showDialog(3);
				}
				// Runs after the catch as well, so the note is marked modified even when the
				// import was rolled back.
				NoteManager.note.markModified();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the recovery dialog registers this listener. Cancelling detaches the NoteManager
		// listener, cancels recovery and starts an empty titled note.
		if(recovering) {
			try {
				Toast.makeText(this, R.string.recovery_cancelled, Toast.LENGTH_LONG).show();
				NoteManager.setListener(null);
				NoteManager.cancelRecovery();
				newNote(true);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance that is not the root of its task finishes at once, leaving the task's root
		// instance in charge.
		if(!isTaskRoot()) {
			finish();
			return;
		}
		Log.w("NoteActivity", "CREATE");
		AudioNoteApplication.appendLog("NoteActivity.onCreate");

		/** Devices with one of these Wi-Fi addresses send no reports */
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean isDebug = false;
		// The connection address is read again on each pass; a match with either entry sets
		// isDebug.
		for(int i = 0; i < macAddresses.length; i++) {
			String MAC = wifiManager.getConnectionInfo().getMacAddress();
			if(MAC != null && MAC.toLowerCase().equals(macAddresses[i])) isDebug = true;
		}
		if(!isDebug) AudioNoteApplication.sendReports();

		// Switch to the full version if it is installed
		if(isLite && !isDebug) {
			// Looks through launcher activities for one in the full package; when found, the
			// open-note extra is passed on, this activity finishes and the full version starts. A
			// failure is reported and the search continues.
			Intent intent = new Intent("android.intent.action.MAIN", null);
			intent.addCategory("android.intent.category.LAUNCHER");
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
			for(ResolveInfo info : activities) {
				if(info.activityInfo.packageName.equals("com.prilalio.audionote")) {
					try {
						Intent full = new Intent("android.intent.action.MAIN");
						full.addCategory("android.intent.category.LAUNCHER");
						full.setComponent(new ComponentName("com.prilalio.audionote", info.activityInfo.name));
						full.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						if(getIntent().hasExtra("com.prilalio.audionote.open")) {
							full.putExtra("com.prilalio.audionote.open", getIntent().getExtras().getString("com.prilalio.audionote.open"));
						}
						Toast.makeText(this, String.format(
							this.getString(R.string.switch_app),
							getString(R.string.app_name),
							getString(R.string.app_name_lite)
						),Toast.LENGTH_LONG).show();
						finish();
						startActivity(full);
						return;
					} catch(Throwable t) {
						AudioNoteApplication.reportError(t);
					}
				}
			}
		}

		try {
			// A version name that cannot be read leaves Version.CURRENT unchanged.
			Version.CURRENT = new Version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch(Exception e) {
		}
		if(savedInstanceState != null) {
			// Restored here so the camera branch of onActivityResult still has the output file
			// after the activity was recreated.
			String filename = savedInstanceState.getString("photoFile");
			if(filename != null) photoFile = new File(filename);
		}

		try {
			// The listener is registered before initialize, whose result says whether a recovery
			// is under way.
			NoteManager.setListener(this);
			recovering = NoteManager.initialize(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
			// The blank layout gives AppDialogs a view to anchor to before dialog 0 is shown and
			// the activity finishes.
			setContentView(R.layout.blank);
			dialogHelper = new AppDialogs(
				this, findViewById(R.id.blank_layout)
			);
			showDialog(0);
			this.finish();
			return;
		}

		/** Initial playback set up */
		MediaEngine.getInstance().listenForCalls(this);
		// Setting the callbacks before the layout exists means callbacks may arrive early;
		// updateControls returns early while NoteManager.note is null.
		MediaEngine.getInstance().setPlaybackCallback(this);
		MediaEngine.getInstance().setProgressListener(this);
		MediaEngine.getInstance().setErrorHandler(this);
		MediaEngine.getInstance().setInterruptListener(this);
		/** Restore media service binding so that state is correct */
		if(MediaEngine.getInstance().isPlaying() || MediaEngine.getInstance().isRecording()) bindMediaService();

		// Dialogs are anchored to the record button from here on.
		setContentView(R.layout.main);

		dialogHelper = new AppDialogs(
			this, findViewById(R.id.record)
		);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		scroller = (ScrollView) findViewById(R.id.scroller);
		spinner = (Spinner) findViewById(R.id.spinner1);
		if(spinner != null) {
			touchModeAdapter = new ImageSpinnerAdapter(this, R.layout.spinner_image_item,
				new String[] {
					getString(R.string.touch_mode),
					getString(R.string.text_mode),
					getString(R.string.pen_mode),
					getString(R.string.highlight_mode),
					getString(R.string.photo_mode)
				},
				new int[] {
					R.drawable.button_touch,
					R.drawable.button_text,
					R.drawable.button_pen,
					R.drawable.button_highlight,
					R.drawable.button_photo
				}
			);
			textModeAdapter = new ImageSpinnerAdapter(this, R.layout.spinner_image_item,
				new String[] {
					getString(R.string.text_mode),
					getString(R.string.pen_mode),
					getString(R.string.highlight_mode),
					getString(R.string.photo_mode)
				},
				new int[] {
					R.drawable.button_text,
					R.drawable.button_pen,
					R.drawable.button_highlight,
					R.drawable.button_photo
				}
			);
			// The starting adapter matches recording state, the same rule updateControls applies
			// later.
			spinner.setAdapter(MediaEngine.getInstance().isRecording() ? textModeAdapter : touchModeAdapter);
			spinner.setOnItemSelectedListener(this);
		}

		View menu = findViewById(R.id.menu_overflow);
		if(menu != null && android.os.Build.VERSION.SDK_INT >= 14) {
			ViewConfiguration config = ViewConfiguration.get(this);
			if(!config.hasPermanentMenuKey()) {
				menu.setVisibility(View.VISIBLE);
				menuHelper = new NoteMenuPresenter(this, this);
			}
		}

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock, acquired in onStart and released in onStop.
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NoteActivity");

		Intent startIntent = getIntent();
		// An open request in the launch intent is replayed as a request-1 result, so it uses the
		// same open and recovery path. The extra is removed so a later pass does not open it
		// again.
		if(startIntent != null && startIntent.hasExtra("com.prilalio.audionote.open")) {
			Intent caller = new Intent();
			caller.putExtra("filename", startIntent.getExtras().getString("com.prilalio.audionote.open"));
			startIntent.removeExtra("com.prilalio.audionote.open");
			onActivityResult(1, RESULT_OK, caller);
		}
		
		if(autoStart && !isLite) checkLicense();

		if(recovering) {
			// The dialog is cancelable, and cancelling it runs onCancel, which abandons recovery.
			recoveryDialog = ProgressDialog.show(this, "Recovery", "Attempting to recover note", true, true);
			recoveryDialog.setOnCancelListener(this);
			recoveryDialog.show();
		}

		if(isLite) {
			SharedPreferences prefs = getSharedPreferences("NotePrefs", MODE_PRIVATE);
			long lastChecked = prefs.getLong("lastShown", 0);
			// 12 × 5400 × 1000 = 64,800,000 ms, 18 hours; a missing lastShown defaults to 0, so
			// the first launch checks. The store flag comes from the component name.
			if(new Date().getTime() - lastChecked >= 12 * 5400 * 1000) {
				boolean isAmazon = (getComponentName().toString().contains("Amazon"));
				UpdateChecker updateChecker = new UpdateChecker(new UpdateNoticeListener(this), isAmazon);
				updateChecker.checkForUpdates();
			}
		}

		try {
			SharedPreferences prefs = getSharedPreferences("Analytics", MODE_PRIVATE);
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// Defaulting to the current version code makes a first-ever launch count as the same
			// version rather than an upgrade.
			int lastVersion = prefs.getInt("lastLaunchVersion", versionCode);
			int launchCount = prefs.getInt("launchCount", 0);
			boolean hasRated = prefs.getBoolean("hasRatedAmazon", false);
			// Don't interrupt with a dialog if in the middle of recording.
			if (!MediaEngine.getInstance().isRecording() && !MediaEngine.getInstance().isPlaying()) {
				// A stored count of exactly 10 shows the rating prompt, then 11 is saved; the rate
				// menu jumps the count to 21, so 10 is not reached again.
				if (lastVersion == versionCode) {
					if (!hasRated && launchCount == 10) {
						showDialog(0x1010);
					}
				} else {
					// Upgrade: show the about dialog and restart the launch count
					showDialog(0x1011);
					// After an upgrade the count restarts at 0 and is saved as 1.
					launchCount = 0;
				}
				launchCount++;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("lastLaunchVersion", versionCode);
				editor.putInt("launchCount", launchCount);
				editor.commit();
			}
		} catch(Exception e) {
			AudioNoteApplication.postError("ratingPrompt", e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids that dialogHelper returns null for fall through to the framework's handling.
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle state) {
		final Dialog dialog = dialogHelper.createDialog(id, state);
		if(dialog == null) return super.onCreateDialog(id);
		else return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.note_menu, menu);
		// The upgrade item appears only in the lite build.
		if(isLite) {
			menu.findItem(R.id.upgrade).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** MUST reset listeners to avoid leak */
		MediaEngine.getInstance().setPlaybackCallback(null);
		// onDestroy only unbinds, so a started MediaService outlives the activity, and the view
		// fields are nulled afterwards.
		MediaEngine.getInstance().setProgressListener(null);
		MediaEngine.getInstance().setErrorHandler(null);
		MediaEngine.getInstance().setInterruptListener(null);
		NoteManager.setListener(null);
		Log.w("NoteActivity", "DESTROY");
		unbindMediaService();

		seekBar = null;
		scroller = null;
		spinner = null;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Text-adapter positions are shifted up by one so NotepadController gets touch-adapter
		// numbering: text at index 0 becomes mode 1. A NullPointerException, such as a null
		// spinner after onDestroy, is printed and ignored.
		spinnerPosition = position;
		try {
			dismissPopups();
			NotepadController.getInstance().switchMode(position + (spinner.getAdapter() == textModeAdapter ? 1 : 0));
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onNothingSelected(AdapterView view) { }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		dismissPopups();
		switch(item.getItemId()) {
			case R.id.add:
				try {
					// Detaching the playback callback during newNote keeps position updates off
					// the note being replaced.
					MediaEngine.getInstance().setPlaybackCallback(null);
					newNote(true);
				} finally {
					MediaEngine.getInstance().setPlaybackCallback(this);
				}
				break;
			case R.id.open:
				openNote();
				break;
			case R.id.del:
				deleteNote();
				break;
			case R.id.upgrade:
				if(getComponentName().toString().contains("Amazon")) {
					upgradeAmazon(null);
				} else {
					upgradeAndroid(null);
				}
				break;
			case R.id.support:
				try {
					startActivity(StoreIntents.supportIntent());
				} catch(ActivityNotFoundException e) {
				}
				break;
			case R.id.rate:
				dialogHelper.openRatingPage();
				// Opening the rating page raises a launch count of 20 or less to 21, so the
				// launch-count prompt stops appearing.
				SharedPreferences prefs = getSharedPreferences("Analytics", MODE_PRIVATE);
				int launchCount = prefs.getInt("launchCount", 0);
				if(launchCount <= 20) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("launchCount", 21);
					editor.commit();
				}
				break;
			case R.id.about:
				showDialog(0x1011);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the autosave timer created in onResume, so only one timer exists per resume.
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// The scroll offset is stored in dp before the note is saved; a save failure shows dialog
		// 0.
		scrollOffset = ScreenMetrics.toDp(0, scroller.getScrollY()).y;
		try {
			NoteManager.saveCurrent();
		} catch(Exception e) {
			e.printStackTrace();
			showDialog(0);
		}
		Log.w("NoteActivity", "PAUSE");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; programmatic setProgress calls from refreshUi do not feed back
		// into the engine.
		if(fromUser) {
			try {
				NoteManager.note.playbackPosition = progress;
				MediaEngine.getInstance().seek(NoteManager.note.playbackPosition);
				refreshView();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.w("NoteActivity", "onRestoreInstanceState");
		/** Disconnect here to prevent event dispatch in super.onRestoreInstance() */
		NotepadController.getInstance().setActivity(null);
		// NotepadController is detached around the framework restore and attached again
		// afterwards.
		super.onRestoreInstanceState(savedInstanceState);
		NotepadController.getInstance().setActivity(this);
		updateTitle();
		spinnerPosition = savedInstanceState.getInt("spinnerPosition", 0);
		caretPosition = savedInstanceState.getInt("caretPosition", 0);
		caretPositionEnd = savedInstanceState.getInt("caretPositionEnd", 0);
		scrollOffset = savedInstanceState.getInt("scrollOffset", 0);
		// -1 means no photo point was saved, so the point is rebuilt only when both coordinates
		// are present.
		int photoInsertTouchX = savedInstanceState.getInt("photoInsertTouchX", -1);
		int photoInsertTouchY = savedInstanceState.getInt("photoInsertTouchY", -1);
		palmGuardHeight = savedInstanceState.getInt("palmGuardHeight", 0);
		int penMode = savedInstanceState.getInt("penMode", 0);

		InkCanvas inkCanvas = (InkCanvas) findViewById(R.id.penPad);
		// penMode is an EditMode ordinal written by onSaveInstanceState and mapped back with
		// values().
		inkCanvas.setMode(EditMode.values()[penMode]);

		if(photoInsertTouchX != -1 && photoInsertTouchY != -1) {
			photoTouchPoint = new Point(
				photoInsertTouchX, photoInsertTouchY
			);
		}
	}

	@Override
	protected void onResume() {
		Log.w("NoteActivity", "RESUME");
		super.onResume();
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Small screens in landscape get FLAG_FULLSCREEN; other cases clear it, because the mask
		// always names that flag.
		fullScreenLandscape = !ScreenMetrics.isLargeScreen() && isLandscape;
		getWindow().setFlags(
			fullScreenLandscape ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		/** Skip this if spinner selection event will fail */
		if(NoteManager.note != null) {
			// Skipped when no note is loaded. The spinner index is reapplied, and
			// RestoreLayoutTask runs 100 ms later.
			spinner.setSelection(spinnerPosition);
			spinner.postDelayed(new RestoreLayoutTask(this), 100);
			if(caretPosition >= 0) {
				try {
					((EditText) findViewById(R.id.noteText)).setSelection(caretPosition, caretPositionEnd);
				} catch(Exception e) {
				}
			}
			
			// Autosave runs every 60000 ms with the first run one minute after resume; onPause
			// cancels it.
			timer = new Timer();
			AutosaveTimerTask autosave = new AutosaveTimerTask(this);
			timer.scheduleAtFixedRate(autosave, 60000, 60000);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			/** Reset the audio mode to normal */
			try {
				// A SecurityException while resetting the audio mode is ignored.
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} catch(SecurityException e) {
			}
		}
		// From here on dismissPopups plays tap feedback.
		firstLaunch = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.w("NoteActivity", "onSaveInstanceState");
		EditText editText = (EditText) findViewById(R.id.noteText);
		ScrollView scroller = (ScrollView) findViewById(R.id.scroller);

		outState.putInt("spinnerPosition", spinnerPosition);
		// Without the text view, a caret range of 0 to 0 is saved.
		outState.putInt("caretPosition", (editText != null) ? editText.getSelectionStart() : 0);
		outState.putInt("caretPositionEnd", (editText != null) ? editText.getSelectionEnd() : 0);
		outState.putInt("scrollOffset", (scroller != null) ? ScreenMetrics.toDp(0, scroller.getScrollY()).y : 0);
		outState.putInt("photoInsertTouchX", (photoTouchPoint != null) ? photoTouchPoint.x : -1);
		outState.putInt("photoInsertTouchY", (photoTouchPoint != null) ? photoTouchPoint.y : -1);
		outState.putString("photoFile", (photoFile != null) ? photoFile.getAbsolutePath() : null);
		outState.putBoolean("wasRecording", MediaEngine.getInstance().isRecording());
		View palmGuard = findViewById(R.id.palmGuard);
		int guardHeight = palmGuard.getHeight();
		// An unmeasured guard falls back to the height saved earlier, so the value survives a
		// recreation that happens before layout.
		if(guardHeight <= 0 ) guardHeight = palmGuardHeight;
		outState.putInt("palmGuardHeight", guardHeight);
		InkCanvas inkCanvas = (InkCanvas) findViewById(R.id.penPad);
		outState.putInt("penMode", inkCanvas.getMode().ordinal());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		Log.w("NoteActivity", "START");
		super.onStart();
		/** Skip this if spinner selection event will fail */
		if(NoteManager.note != null) {
			// Everything here needs a loaded note and is skipped without one.
			seekBar.setOnSeekBarChangeListener(this);
			wakeLock.acquire();
			NotepadController.getInstance().setActivity(this);
			updateTitle();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		NotepadController.getInstance().setActivity(null);
		// The wake lock is released only if held, which avoids an error when onStart skipped
		// acquiring it.
		if(wakeLock.isHeld()) wakeLock.release();
		((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(null);
		try {
			((PhotoCanvas) findViewById(R.id.photoPad)).recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.w("NoteActivity", "STOP");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	
	public void paper(View view) {
		dismissPopups();
		// Dialog 1048576 is the paper picker that setPaper dismisses.
		showDialog(1048576);
	}

	public void pause(View view) {
		dismissPopups();
		try {
			MediaEngine.getInstance().pause();
			// Pausing playback also stops the media service.
			stopMediaService();
		} catch (Exception e) {
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
		}
		updateControls();
	}

	public void play(View view) {
		dismissPopups();
		try {
			// Playback starts the service without a notification. A failure whose message ends
			// with the given status text shows dialog 5 without being reported; others are
			// reported and show dialog 2.
			MediaEngine.getInstance().play();
			startMediaService(false);
		} catch (Exception e) {
			if(e.getMessage() != null && e.getMessage().endsWith("status=0x80000000")) {
				showDialog(5);
				return;
			}
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
			showDialog(2);
			return;
		}
		updateControls();
	}

	public void record(View view) {
		dismissPopups();

		// Devices on API 8 or later without a microphone get dialog 6 and no recording.
		if(android.os.Build.VERSION.SDK_INT >= 8 && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
			showDialog(6);
			return;
		}

		if(isLite) {
			// Lite notes already holding 5 × 60 × 1000 = 300000 ms cannot record more.
			if(NoteManager.note.recordDuration >= 5 * 60 * 1000) {
				dialogHelper.showDialogCompat(4096, null);
				return;
			}

			// The upgrade notice, with its hide option, is shown unless hidden in preferences, and
			// recording still goes on.
			if(Build.VERSION.SDK_INT >= 8 && !getSharedPreferences("NotePrefs", MODE_PRIVATE).getBoolean("hideUpgradeMessage", false)) {
				Bundle params = new Bundle();
				params.putBoolean("showHideOption", true);
				dialogHelper.showDialogCompat(4096, params);
			}
		}

		// Low total space stops recording before it starts; low cache space alone only warns and
		// also stops the tick handler from warning again.
		if(StorageChecker.isCacheSpaceLow()) {
			if(StorageChecker.isLowOnSpace()) {
				dialogHelper.showDialogCompat(7, null);
				return;
			}
			warnedRecordLimit = true;
			dialogHelper.showDialogCompat(8, null);
		}

		try {
			MediaEngine.getInstance().record();
			// Recording starts the service with its notification shown.
			startMediaService(true);
		} catch (Exception e) {
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
			showDialog(1);
			return;
		}
		updateControls();
		AudioNoteApplication.appendLog("NoteActivity.record");
	}

	public void recordPause(View view) {
		dismissPopups();
		AudioNoteApplication.appendLog("NoteActivity.recordPause");
		try {
			try {
				// Unlike pauseAudio, this does not wait for the engine's write acknowledgement.
				MediaEngine.getInstance().recordPause();
			} catch(IOException e) {
				AudioNoteApplication.reportError(e);
				showDialog(1);
				return;
			}
			try {
				NoteManager.saveCurrent();
			} catch (Exception e) {
				AudioNoteApplication.reportError(e);
				e.printStackTrace();
				showDialog(0);
			}
		} finally {
			// The finally block runs even after the early return, so the service is stopped and
			// controls and seek bar show the new duration.
			stopMediaService();
			updateControls();
			updateTimecode(NoteManager.note.playbackPosition);
			seekBar.setMax((int) NoteManager.note.recordDuration);
			seekBar.setProgress((int) NoteManager.note.playbackPosition);
		}
	}

	public void rewind(View view) {
		dismissPopups();
		try {
			MediaEngine.getInstance().rewind();
			refreshView();
		} catch (Exception e) {
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
		}
	}

	public void scrollDown(View view) {
		NotepadController.getInstance().scrollDown();
	}

	public void scrollUp(View view) {
		NotepadController.getInstance().scrollUp();
	}

	public void setPaper(View view) {
		// Any view id not listed selects blank paper.
		int id = view.getId();
		PaperStyle style;
		int resId;
		switch(id) {
			case R.id.paper_graph:
				style = PaperStyle.GRAPH;
				resId = R.drawable.button_paper_graph;
				break;
			case R.id.paper_white_lined:
				style = PaperStyle.WHITE_LINED;
				resId = R.drawable.button_paper_white_lined;
				break;
			case R.id.paper_yellow_lined:
				style = PaperStyle.YELLOW_LINED;
				resId = R.drawable.button_paper_yellow_lined;
				break;
			default:
				style = PaperStyle.BLANK;
				resId = R.drawable.button_paper_white;
				break;
		}
		synchronized(NoteManager.note) {
			NoteManager.note.background = style;
			// Only a note that has a file or content is marked modified, so changing paper on an
			// empty new note does not make it count as changed.
			if(NoteManager.noteFile != null || NoteManager.hasContent()) NoteManager.note.markModified();
		}
		((ImageButton) findViewById(R.id.paperButton)).setImageResource(resId);
		// Closes the paper picker opened by paper().
		dismissDialog(1048576);
		findViewById(R.id.notepad).invalidate();
	}

	public void setPenMode(View view) {
		NotepadController.getInstance().setPenMode(view);
	}

	public void stop(View view) {
		try {
			// Releases the engine completely and stops the service; controls are refreshed even
			// when that fails.
			MediaEngine.getInstance().release();
			stopMediaService();
		} catch (Exception e) {
			AudioNoteApplication.reportError(e);
			e.printStackTrace();
		}
		updateControls();
	}

	public void upgradeAmazon(View view) {
		dialogHelper.upgradeAmazon();
	}

	public void upgradeAndroid(View view) {
		dialogHelper.upgradeAndroid();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reapplied on each focus change, so the navigation bar is hidden only while this window
		// has focus.
		if (fullscreen) setFullscreen(fullscreen, hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
}
