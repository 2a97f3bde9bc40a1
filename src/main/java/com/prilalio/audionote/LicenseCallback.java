/*
 * Receives the outcome of a license check and records it in LicenseCheckActivity's static flags,
 * then shows a result or a dialog. Each outcome is ignored once the activity is finishing. Allow
 * marks the app licensed. An application error also leaves licensed true, but reports the error
 * and shows a dialog. A refusal marks the app unlicensed, reports it and shows a different dialog.
 */
package com.prilalio.audionote;

import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.prilalio.audionote.lite.R;

public class LicenseCallback implements LicenseCheckerCallback {
	final LicenseCheckActivity activity;
	
	protected LicenseCallback(LicenseCheckActivity activity) {
		super();
		this.activity = activity;
	}

	
	@Override
	public void allow() {
		Log.i("LICENSE", "allow");
        if (!activity.isFinishing()) {
            activity.displayResult(activity.getString(R.string.allow));
            LicenseCheckActivity.isChecking = true;
            LicenseCheckActivity.checkStarted = false;
            LicenseCheckActivity.licensed = true;
        }
		
	}
	
	@Override
	public void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
		Log.i("LICENSE", "error: " + reason);
        if (!activity.isFinishing()) {
            LicenseCheckActivity.isChecking = false;
            // The reason is inserted into the localized error template, and the text is wrapped in
            // an exception for reporting.
            String result = String.format(activity.getString(R.string.application_error), reason);
            Log.e("LICENSE", "App Error: " + reason.name());
            LicenseCheckActivity.checkStarted = false;
            // An application error does not block use: licensed ends true, as it does on allow.
            LicenseCheckActivity.licensed = true;
            AudioNoteApplication.postError("licenseError: appError", new Exception(result));
            activity.showDialog(16777216);
        }
    }

	@Override
	public void dontAllow() {
		Log.i("LICENSE", "dontAllow");
        if (!activity.isFinishing()) {
            activity.displayResult(activity.getString(R.string.dont_allow));
            LicenseCheckActivity.isChecking = false;
            LicenseCheckActivity.checkStarted = false;
            LicenseCheckActivity.licensed = false;
            AudioNoteApplication.postError("licenseError: unlicensed", new Exception());
            activity.showDialog(16777217);
        }
		
		
	}

}
