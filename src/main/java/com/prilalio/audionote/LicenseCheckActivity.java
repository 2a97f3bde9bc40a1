package com.prilalio.audionote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import com.android.vending.licensing.LicenseChecker;
import com.prilalio.audionote.lite.R;

/**
 * Base of the note screen: asks the licence server whether this copy is licensed
 * (LicenseCallback gets the answer) and shows the refusals, whose buttons and keys close the
 * activity.
 */
public class LicenseCheckActivity extends Activity {
	static boolean isChecking = false;
	static boolean checkStarted = false;
	static boolean licensed = false;
	private LicenseChecker checker;

	protected void checkLicense() {
		isChecking = true;
		checkStarted = true;
		setProgressBarIndeterminateVisibility(true);
		checker = new LicenseChecker(this);
		checker.checkAccess(new LicenseCallback(this));
	}

	/** May be called off the UI thread. */
	void displayResult(String result) {
		Log.i("LICENSE", result);
		runOnUiThread(new LicenseProgressHider(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 16777216) {
			return new AlertDialog.Builder(this).setTitle(R.string.error)
				.setMessage(String.format(getString(R.string.application_error), ""))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new LicenseFinishClickListener(this))
				.setOnKeyListener(new LicenseKeyListener(this)).create();
		} else if (id == 16777217) {
			return new AlertDialog.Builder(this).setTitle(R.string.error)
				.setMessage(R.string.dont_allow)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new LicenseFinishListener(this))
				.setOnKeyListener(new LicenseKeyFinishListener(this)).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (checker != null)
			checker.onDestroy();
	}
}
