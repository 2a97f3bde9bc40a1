/*
 * Builds the app's alert dialogs by numeric id and holds the helpers that the dialogs' button
 * listeners call back into: tap haptics, opening store pages for rating or upgrading, and
 * re-showing a dialog with fresh arguments. createDialog is the factory, and each case wires its
 * buttons to a listener object that receives this instance. The activity is used by every method
 * for resources, preferences, inflation and launching intents, while the view serves only haptic
 * feedback. showDialogCompat removes any cached dialog before showing it, so the activity's dialog
 * creation runs again with the new arguments.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.prilalio.audionote.lite.R;
import com.prilalio.util.Version;

import java.io.File;
import java.util.Date;

public class AppDialogs {
	Activity activity;
	/**
	 * Time in ms of the last performTapFeedback call; starting at 0 means the first call always
	 * vibrates, since the current time is far past 750 ms.
	 */
	long lastClickTime = 0;
	
	/**
	 * Target of performHapticFeedback and not used for anything else here.
	 */
	private View view;
	
	public AppDialogs(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	/** Creates the dialog for the given id, or returns null for an unknown id. */
	public Dialog createDialog(int id, Bundle args) {
		// One builder serves whichever case matches; that case sets title, message and buttons and
		// creates the dialog once.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog alert = null;

		switch (id) {
		/* Dialog Id
		 * Dialog type: Fatal I/O Error */
		case 0: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Fatal error dialogs are not cancelable, so Back cannot dismiss them; the user must
			// press OK, which runs the listener.
			builder.setMessage(R.string.error_io).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new ExitOnClickListener(this));
			alert = builder.create();
			} break;

		/* Dialog Id
		 * Dialog type: Fatal Recording Error */
		case 1: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_record).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new RecordErrorOkListener(this));
			alert = builder.create();
			} break;
	
		/* Dialog Id
		 * Dialog type: Fatal Playback Error */
		case 2: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_play).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new PlayErrorOkListener(this));
			alert = builder.create();
			} break;
	
		/* Dialog Id
		 * Dialog type: Fatal Photo Capture Error */
		case 3: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_photo).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new PhotoErrorOkListener(this));
			alert = builder.create();
			} break;
	
		/* Dialog Id
		 * Dialog type: Fatal Open Error */
		case 4: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_open).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new AcknowledgeListener(this));
			alert = builder.create();
			} break;
	
		/* Dialog Id
		 * Dialog type: Fatal Audio Format Error (format unsupported)*/
		case 5: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_audio_format).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new FormatErrorOkListener(this));
			alert = builder.create();
			} break;
	
		/* Dialog Id
		 * Dialog type: Fatal Microphone Not Found Error (no audio capture hardware
		 * is available on device) */
		case 6: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_mic_not_found).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new MicErrorOkListener(this));
			alert = builder.create();
			} break;
			
		/* Dialog Id
		 * Dialog type: Fatal Storage Not Found / Out of Space Error (Either no external
		 * media is available, or the storage is full) */
		case 7: {
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_storage).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new StorageErrorOkListener(this));
			alert = builder.create();
			} break;

		/* Dialog Id
		 * Dialog type: Nonfatal Storage Missing / Out of Space Error (Either no external
		 * media is available, or the storage is full) */
		case 8: {
			builder.setTitle(R.string.warn);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.warn_storage).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new StorageWarningOkListener(this));
			alert = builder.create();
			} break;

		/* Dialog Id
		 * Dialog type: Nonfatal Corrupt File Warning */
		case 65536: {
			builder.setTitle(R.string.warn);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.warn_corrupt).setCancelable(false)
				.setPositiveButton(android.R.string.ok,
					new CorruptWarningOkListener(this));
			alert = builder.create();
			} break;

		// Upgrade offer whose text comes from the "message" argument; without arguments a fixed
		// message is shown instead, with the same two listeners.
		case 8192:
			if (args != null) {
				builder.setTitle(R.string.upgrade);
				builder.setMessage(args.getString("message")).setCancelable(true)
				.setPositiveButton(R.string.upgrade, new UpgradeListener(this))
				.setNegativeButton(R.string.no_thanks, new DismissUpgradeDialogListener(this));
				alert = builder.create();
			} else {
				builder.setTitle(R.string.upgrade);
				builder.setMessage("AudioNote Sale").setCancelable(true)
				.setPositiveButton(R.string.upgrade, new UpgradeListener(this))
				.setNegativeButton(R.string.no_thanks, new DismissUpgradeDialogListener(this));
				alert = builder.create();
			}
			break;

		case 4096:
			// The "don't show again" checkbox appears only when the arguments carry showHideOption
			// set to true; missing arguments or a missing key count as false.
			boolean showHideOption = false;
			if (args != null) {
				showHideOption = args.getBoolean("showHideOption", false);
			}
			if (showHideOption) {
				// The checkbox listener is handed the NotePrefs preferences along with this
				// instance.
				SharedPreferences prefs = activity.getSharedPreferences("NotePrefs",Context.MODE_PRIVATE);
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.dont_show_checkbox_layout, null);
				CheckBox cbHideMessage = (CheckBox) layout.findViewById(R.id.dont_show_checkbox);
				cbHideMessage.setOnCheckedChangeListener(new HideUpgradeMessageListener(this, prefs));
				// Called after the listener is attached, so the listener hears of it only if the
				// inflated checkbox was checked; either way each new dialog starts unchecked.
				cbHideMessage.setChecked(false);
				builder.setView(layout);
			}
			builder.setTitle(R.string.upgrade);
			builder.setMessage(R.string.upgrade_msg).setCancelable(true)
			.setPositiveButton(R.string.upgrade, new ShowAppStoresListener(this))
			.setNegativeButton(android.R.string.ok, new DismissUpgradeListener(this));
			alert = builder.create();
			break;
			
		// Store chooser built only from an inflated layout, with no buttons; being cancelable, it
		// closes on Back.
		case 4097:
			builder.setTitle(R.string.upgrade_app_stores);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			builder.setView(inflater.inflate(R.layout.upgrade_options, null, false));
			alert = builder.create();
			break;

		case 4113:
			// Date.getYear counts years from 1900, so adding 1900 gives the full calendar year
			// that fills the about text's placeholder.
			String msg = String.format(activity.getString(R.string.about_msg), 
					Integer.valueOf(new Date().getYear() + 1900));
			msg += "\n\n" + activity.getString(R.string.release_notes);
			// Title is the app name, "v" and Version.CURRENT, using the lite name when
			// NoteActivity.isLite is set.
			builder.setTitle(String.format("%1$s v %2$s", activity.getString(
					NoteActivity.isLite ? R.string.app_name_lite : R.string.app_name),
					Version.CURRENT));
			builder.setMessage(msg).setCancelable(true).setNegativeButton(R.string.app_store_open,
					new OpenStoreListener(this)).setPositiveButton(android.R.string.ok,
					new AboutOkListener(this));
			alert = builder.create();
			break;

		case 4112:
			builder.setTitle(R.string.rate_prompt_title);
			builder.setMessage(R.string.rate_prompt).setCancelable(true)
			.setPositiveButton(R.string.rate, new RateListener(this))
			.setNegativeButton(R.string.no_thanks, new DismissRatePromptListener(this));
			alert = builder.create();
			break;

		case 256:
			// Note delete confirmation; not cancelable, so the user must answer yes or no.
			builder.setTitle(R.string.confirm_delete_title);
			builder.setMessage(R.string.confirm_delete_msg).setCancelable(false)
			.setPositiveButton(android.R.string.yes, new ConfirmDeleteListener(this))
			.setNegativeButton(android.R.string.no, new CancelDialogListener(this));
			alert = builder.create();
			break;
		case 258:
			// Same confirmation pattern, for deleting notes from the note list.
			builder.setTitle(R.string.confirm_delete_title);
			builder.setMessage(R.string.confirm_delete_notelist_msg).setCancelable(false)
			.setPositiveButton(android.R.string.yes, new ConfirmDeleteNotesListener(this))
			.setNegativeButton(android.R.string.no, new DismissDialogListener(this));
			alert = builder.create();
			break;
		case 257:
			// FolderActionModeCallback fills the "folder" argument with the folder being edited.
			String folderPath = null;
			if (args != null) {
				folderPath = args.getString("folder");
			}
			// Only the last path segment is shown, quoted after a space: "Notes/Work" gives "
			// 'Work'"; with no path the placeholder gets an empty string.
			String message = String.format(activity.getResources().getString(R.string.confirm_delete_folder_msg),
				(folderPath == null ? "" : " '" + new File(folderPath).getName() + "'"));
			builder.setTitle(R.string.confirm_delete_folder_title);
			builder.setMessage(message).setCancelable(false)
			.setPositiveButton(android.R.string.yes, new ConfirmDeleteFolderListener(this))
			.setNegativeButton(android.R.string.no, new CloseDialogListener(this));
			alert = builder.create();
			break;
		// Requested by RenameFolderQueryListener when a new folder name contains a character from
		// NoteManager.INVALID_FILENAME_CHARS.
		case 16:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_folder_chars).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new FolderErrorOkListener(this));
			alert = builder.create();
			break;
		// Requested by RenameFolderQueryListener when NoteManager.renameFolder throws IOException.
		case 17:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_folder_rename).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new RenameErrorOkListener(this));
			alert = builder.create();
			break;
		// Paper picker made only of an inflated layout, with no buttons; it is cancelable.
		case 1048576:
			builder.setTitle(R.string.select_paper);
			builder.setCancelable(true);
			LayoutInflater paperInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View paperLayout = paperInflater.inflate(R.layout.paper_selector, null, false);
			builder.setView(paperLayout);
			alert = builder.create();
			break;
		}
		return alert;
	}

	/**
	 * Acts only when the hosting activity's class name contains "NoteActivity"; from any other
	 * activity it does nothing. A class name that also contains "Amazon" selects the Amazon store,
	 * otherwise Google Play.
	 */
	public void openRatingPage() {
		if (activity.getComponentName().getClassName().
				contains("NoteActivity")) {
			if (activity.getComponentName().getClassName().
					contains("Amazon")) {
				// The rated flag is written with commit, which saves synchronously, before the
				// store opens.
				SharedPreferences prefs = activity.getSharedPreferences("Analytics", 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("hasRatedAmazon", true);
				editor.commit();
				// The store-app URI is tried first; if starting it throws, for example when no app
				// handles that scheme, the web address is opened instead.
				try {
					activity.startActivity(StoreIntents.amazonIntent(NoteActivity.isLite, true));
				} catch (Exception e) {
					activity.startActivity(StoreIntents.amazonIntent(NoteActivity.isLite, false));
				}
			} else {
				try {
					activity.startActivity(StoreIntents.marketIntent(NoteActivity.isLite, true));
				} catch (Exception e) {
					activity.startActivity(StoreIntents.marketIntent(NoteActivity.isLite, false));
				}
			}
		}
	}

	/**
	 * Vibrates only if more than 750 ms passed since the previous call, yet records every call,
	 * even suppressed ones. With calls 500 ms apart only the first vibrates, because each
	 * suppressed call still moves lastClickTime forward; a pause over 750 ms re-enables it.
	 */
	public void performTapFeedback() {
		long timeMs = new Date().getTime();
		if ((timeMs - lastClickTime) > 750) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
		}
		lastClickTime = timeMs;
	}

	public void showDialogCompat(int id, Bundle args) {
		// removeDialog discards the activity's cached instance, so the dialog is built again with
		// these arguments instead of being reused with old content.
		activity.removeDialog(id);
		// The Bundle overload of showDialog exists only from API level 8; on older versions args
		// are not passed on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			activity.showDialog(id, args);
		} else {
			activity.showDialog(id);
		}
	}

	/**
	 * Always opens the full app's listing, never the lite one, trying the store-app URI first and
	 * falling back to the web address.
	 */
	public void upgradeAmazon() {
		try {
			activity.startActivity(StoreIntents.amazonIntent(false, true));
		} catch (Exception e) {
			activity.startActivity(StoreIntents.amazonIntent(false, false));
		}
	}
	
	/**
	 * Same as upgradeAmazon, for Google Play.
	 */
	public void upgradeAndroid() {
		try {
			activity.startActivity(StoreIntents.marketIntent(false, true));
		} catch (Exception e) {
			activity.startActivity(StoreIntents.marketIntent(false, false));
		}
	}
}
