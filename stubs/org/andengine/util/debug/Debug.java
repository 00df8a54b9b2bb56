package org.andengine.util.debug;

import android.util.Log;

/**
 * Stand-in for the AndEngine 2D engine's Debug (no drawing): logs to android.util.Log.
 */
public class Debug {
	private static final String TAG = "AndEngine";

	public static void e(final Throwable pThrowable) {
		Log.e(TAG, String.valueOf(pThrowable), pThrowable);
	}
}
