package com.mobile.bizo.fiszki;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test support (host part): Android's own managed dialogs. Robolectric's ShadowActivity replaces
 * showDialog with a version that prepares a dialog only once and, without a Bundle, skips
 * onPrepareDialog(int, Dialog, Bundle), so the texts the app sets there never showed.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	/**
	 * The activity whose framework methods the reflector calls.
	 */
	@RealObject private Activity realActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	/**
	 * Dismiss and remove also go to the framework, so they work on the same managed dialogs that
	 * showDialog filled.
	 */
	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
