package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.BillingLibActivity;

import java.util.List;

/**
 * Unlock codes of a batch offer service. This build has no such service: a well-formed code always
 * fails with FailReason.API_NOT_AVAILABLE (the listener may then retry it as a key, see
 * KeyActivity), and there are no offers to restore or to unlock some items with.
 */
public abstract class BatchActivity extends BillingLibActivity {
	public enum FailReason {
		API_NOT_AVAILABLE
	}

	public interface BatchCodeUnlockListener {
		void onUnlockSuccess(String unlockKey);

		/**
		 * Returns true when the failure is handled by the listener; otherwise handleBatchError reports it.
		 */
		boolean onUnlockFailed(String unlockKey, FailReason failReason);

		void onRestoreNeeded(String unlockKey);
	}

	/**
	 * Set only by a confirmed well-formed code; false until then.
	 */
	private boolean showUnlockVerifyingDialog;

	/**
	 * A malformed code goes to onMalformedKeyError; showUnlockVerifyingDialog decides whether
	 * getBatchVeryfingMessage gives a message for a verifying dialog.
	 */
	protected void showBatchUnlockDialog(final boolean showUnlockVerifyingDialog, final BatchCodeUnlockListener listener) {
		final EditText codeInput = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.key_unlock_dialog_title).setMessage(R.string.key_unlock_dialog_message)
				.setView(codeInput).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code = codeInput.getText().toString();
						// A malformed code returns before the flag below is stored, so it leaves
						// the verifying setting as it was.
						if (isUnlockKeyMalformed(code)) {
							onMalformedKeyError();
							return;
						}
						BatchActivity.this.showUnlockVerifyingDialog = showUnlockVerifyingDialog;
						// With no listener, or one that returns false, handleBatchError reports
						// the failure.
						if (listener == null || !listener.onUnlockFailed(code, FailReason.API_NOT_AVAILABLE)) {
							handleBatchError(FailReason.API_NOT_AVAILABLE);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Null when the last batch unlock dialog asked for no verifying dialog.
	 */
	protected String getBatchVeryfingMessage() {
		return showUnlockVerifyingDialog ? getString(R.string.key_verifying) : null;
	}

	protected void handleBatchError(FailReason failReason) {
		// The only reason there is; it is reported the same way as a key server error.
		if (failReason == FailReason.API_NOT_AVAILABLE) {
			onServerError();
		}
	}

	/**
	 * Offers redeemed earlier would be restored here; with no batch service there are none.
	 */
	protected void restoreBatchOffers() {
	}

	/**
	 * itemIds name the items to unlock, in whatever numbering the subclass uses.
	 */
	protected abstract void unlockSomeItems(List<Integer> itemIds);

	protected abstract void onUnlockSomeItems();
}
