package com.mobile.bizo.key;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.mail.MailActivity;

import java.util.regex.Pattern;

/**
 * Unlocking with a key: a well-formed key is checked by the key server (KeyModuleTask), and only
 * its SUCCESS answer unlocks the items. Any other result goes to handleUnlockError and, unless that
 * reports it, to the matching on...Error callback.
 */
public abstract class KeyActivity extends MailActivity {
	/**
	 * One or more letters, digits or hyphens. It is matched against the trimmed key, so " ABCD-12
	 * " passes while "AB CD" and "" fail.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9-]+");

	private ProgressDialog verifyingDialog;

	protected boolean isUnlockKeyMalformed(String key) {
		// A null key counts as malformed.
		return key == null || !KEY_PATTERN.matcher(key.trim()).matches();
	}

	/**
	 * A malformed key is never sent: malformedKeyMessage is shown, or onMalformedKeyError is called
	 * when that message is empty. A non-empty verifyingMessage stays on screen until the server
	 * answers.
	 */
	protected void unlockWithKeyAsync(String appName, String key, String malformedKeyMessage, String verifyingMessage) {
		if (isUnlockKeyMalformed(key)) {
			if (TextUtils.isEmpty(malformedKeyMessage)) {
				onMalformedKeyError();
			} else {
				Toast.makeText(this, malformedKeyMessage, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (!TextUtils.isEmpty(verifyingMessage)) {
			// Indeterminate and not cancelable (the last argument is false), so only
			// onKeyModuleResult dismisses it.
			verifyingDialog = ProgressDialog.show(this, null, verifyingMessage, true, false);
		}
		// The trimmed key is sent, which is the exact text the pattern accepted.
		AsyncTaskHelper.executeAsyncTaskParallel(new KeyModuleTask(this, appName, key.trim()));
	}

	void onKeyModuleResult(KeyModuleTask.KeyModuleResult result) {
		// Dismissed before any outcome is handled, including success.
		if (verifyingDialog != null) {
			try {
				verifyingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity's window is already gone
			}
			// Cleared so that a later unlock without a verifying message does not dismiss this
			// dialog again.
			verifyingDialog = null;
		}

		// Items are unlocked before onUnlockAllItems, so that callback already sees them unlocked.
		if (result == KeyModuleTask.KeyModuleResult.SUCCESS) {
			unlockAllItems();
			onUnlockAllItems();
			return;
		}
		if (handleUnlockError(result)) {
			return;
		}
		switch (result) {
			case SERVER_ERROR:
				onServerError();
				break;
			case CONNECTION_ERROR:
				onConnectionError();
				break;
			case DEVICE_ERROR:
				onDeviceError();
				break;
			case HASH_ERROR:
				onHashError();
				break;
			// KEY_ERROR ends up here, as does any result not named above.
			default:
				onKeyError();
				break;
		}
	}

	/**
	 * Returns true when the failed result has been reported here; then no on...Error callback runs.
	 */
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		return false;
	}

	protected void onServerError() {
		showErrorToast(R.string.key_server_error);
	}

	protected void onConnectionError() {
		showErrorToast(R.string.key_connection_error);
	}

	protected void onDeviceError() {
		showErrorToast(R.string.key_device_error);
	}

	protected void onHashError() {
		showErrorToast(R.string.key_hash_error);
	}

	protected void onKeyError() {
		showErrorToast(R.string.key_key_error);
	}

	protected void onMalformedKeyError() {
		showErrorToast(R.string.key_malformed_key);
	}

	/**
	 * Grants what a valid key buys; the library knows no items, so subclasses do it.
	 */
	protected void unlockAllItems() {
	}

	protected void onUnlockAllItems() {
	}

	private void showErrorToast(int messageResId) {
		Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
	}
}
