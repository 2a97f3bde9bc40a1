/*
 * Stand-in for the licence library's checker and its licence server, which can't be had here.
 * It always refuses: every check answers dontAllow(), on the main thread. See stubs/README.md.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler handler;

	public LicenseChecker(Context context) {
		handler = new Handler(Looper.getMainLooper());
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
