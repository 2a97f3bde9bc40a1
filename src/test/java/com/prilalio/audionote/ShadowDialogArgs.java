/*
 * Shows a dialog by id with its Bundle: onCreateDialog runs only on the first call for an id, the
 * result is cached in ShadowActivity's own dialogForId map, and onPrepareDialog then runs with the
 * args on every call.
 */
package com.prilalio.audionote;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Test host: Activity.showDialog(id, args) hands args to onCreateDialog and onPrepareDialog, as
 * a device does; the host's own shadow drops them.
 */
@Implements(Activity.class)
public class ShadowDialogArgs extends ShadowActivity {
	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Reusing the base shadow's private map keeps its other dialog methods working on the same
		// dialogs.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			// A null from onCreateDialog caches nothing and shows nothing.
			if (dialog == null)
				return false;
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
			ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		// The base shadow keeps this field as its record of the last dialog shown.
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		dialog.show();
		return true;
	}
}
