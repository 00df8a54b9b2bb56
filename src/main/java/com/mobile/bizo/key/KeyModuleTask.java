package com.mobile.bizo.key;

import android.os.AsyncTask;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the key server whether a key unlocks an app: GET KEY_SERVER_URL?app=...&key=..., answered
 * with the name of a KeyModuleResult. Any other answer is SERVER_ERROR, no answer is
 * CONNECTION_ERROR; the result goes back to the activity on the UI thread.
 */
public class KeyModuleTask extends AsyncTask<Void, Void, KeyModuleTask.KeyModuleResult> {
	/**
	 * Address of the key server; runs and tests point it at this machine before the app starts.
	 */
	public static String KEY_SERVER_URL = "https://" + AppLibraryApp.HOMECLOUD_IP + "/key/check";

	public enum KeyModuleResult {
		SUCCESS, SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR
	}

	private KeyActivity activity;
	private String appName;
	private String key;

	KeyModuleTask(KeyActivity activity, String appName, String key) {
		this.activity = activity;
		this.appName = appName;
		this.key = key;
	}

	@Override
	protected KeyModuleResult doInBackground(Void... params) {
		String answer;
		try {
			// Both values are URL-encoded as UTF-8, so characters such as '&' or spaces in the app
			// name cannot split the query.
			answer = NetHelper.connectForAnswer(KEY_SERVER_URL + "?app=" + URLEncoder.encode(appName, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8"));
		} catch (IOException e) {
			return KeyModuleResult.CONNECTION_ERROR;
		}
		try {
			// Trimmed, so a trailing newline still matches. Matching is case-sensitive, so
			// "success" becomes SERVER_ERROR.
			return KeyModuleResult.valueOf(answer.trim());
		} catch (IllegalArgumentException e) {
			return KeyModuleResult.SERVER_ERROR;
		}
	}

	@Override
	protected void onPostExecute(KeyModuleResult result) {
		// onPostExecute runs on the UI thread, so the activity may touch its views here.
		activity.onKeyModuleResult(result);
		// Dropped after delivery, so the finished task no longer holds the activity.
		activity = null;
	}
}
