/*
 * Stand-in for the licence library's callback interface (outside code that no registry serves).
 * Written from its callers in this app; see stubs/README.md.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode reason);

	enum ApplicationErrorCode {
		CHECK_FAILED
	}
}
