/*
 * Wraps in-app billing through IabHelper and gives subclasses hooks to override. initBilling
 * builds the helper from the subclass's public key and sets billingSupported when setup finishes;
 * if setup succeeds and restore is wanted, the inventory is queried. purchaseItem and
 * purchaseSubscription launch the helper's flow. Its result returns through onActivityResult into
 * the helper and then into mPurchaseFinishedListener, which reports the SKU through onItemBought.
 * Restored purchases reach the same hook with restored set to true. Helper results are also
 * converted to BillingResult so the BillingResult overload of onBillingSetupFinished receives the
 * same outcome.
 */
package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyActivity;

import java.util.List;

public abstract class BillingActivity extends KeyActivity {
	/**
	 * Logs any exception that escapes the restore thread instead of letting it reach the default
	 * handler.
	 */
	private static class RestorePurchasesThreadGroup extends ThreadGroup {
		public RestorePurchasesThreadGroup(String name) {
			super(name);
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Log.e(TAG, "restorePurchasesAsync failed with exception: ", e);
		}
	}

	private static class RestorePurchasesThread extends Thread {
		public RestorePurchasesThread(ThreadGroup group, Runnable target) {
			super(group, target);
		}
	}

	protected static final String TAG = "BillingActivity";
	protected boolean billingSupported = false;
	protected IabHelper mHelper;
	protected static final int BILLING_REQUEST_CODE = 1527;

	/**
	 * A failed or cancelled purchase is only logged, so onItemBought fires only for successful
	 * purchases with restored set to false.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.i(TAG, "Error purchasing: " + result);
				return;
			}

			onItemBought(purchase.getSku(), false);
		}
	};

	/**
	 * The default key is null, so billing counts as enabled only when a subclass overrides
	 * getBillingEncodedPublicKey.
	 */
	protected boolean isBillingEnabled() {
		return getBillingEncodedPublicKey() != null;
	}

	/**
	 * Default hook only shows a toast; subclasses override it to grant the item.
	 */
	protected void onItemBought(String sku, boolean restored) {
		showToastOnUI(getString(R.string.billing_item_bought) + " itemId=" + sku + ", restored=" + restored);
	}

	protected void onBillingSetupFinished(boolean success) {}

	protected void onBillingNotSupported() {
		showToastOnUI(getString(R.string.billing_not_supported));
	}

	protected void onLaunchPurchaseException(Throwable tr) {
		showToastOnUI(getString(R.string.billing_launch_purchase_error));
	}

	protected void onInventoryQueried(Inventory inventory) {}

	protected void onBillingSetupFinished(BillingResult billingResult) {}

	public void purchaseItem(String itemId) {
		if (!billingSupported) {
			onBillingNotSupported();
			return;
		}

		// Returns silently with no callback when there is no helper, a flow is already showing, or
		// the activity is finishing, so a second tap cannot start a second flow.
		if (mHelper == null || mHelper.isPurchaseFlowAlreadyLaunched() || isFinishing()) return;

		// Resets the helper's async-in-progress marker before launching so an earlier operation
		// still marked busy does not block the new flow. Any throwable from the launch goes to
		// onLaunchPurchaseException.
		mHelper.flagEndAsync();
		try {
			mHelper.launchPurchaseFlow(this, itemId, BILLING_REQUEST_CODE, mPurchaseFinishedListener);
		} catch (Throwable tr) {
			onLaunchPurchaseException(tr);
		}
	}

	public void purchaseSubscription(String subscriptionId) {
		if (!billingSupported) {
			onBillingNotSupported();
			return;
		}

		if (mHelper == null || mHelper.isPurchaseFlowAlreadyLaunched() || isFinishing()) return;

		mHelper.flagEndAsync();
		try {
			mHelper.launchSubscriptionPurchaseFlow(this, subscriptionId, BILLING_REQUEST_CODE, mPurchaseFinishedListener);
		} catch (Throwable tr) {
			onLaunchPurchaseException(tr);
		}
	}

	public boolean isPurchaseFlowInProgress() {
		// Reports false whenever setup has not succeeded or no helper exists.
		return billingSupported && mHelper != null ? mHelper.isPurchaseFlowAlreadyLaunched() : false;
	}

	protected void initBilling() {
		mHelper = new IabHelper(this, getBillingEncodedPublicKey());

		mHelper.enableDebugLogging(false);

		// billingSupported is set and any restore is started before either setup hook runs. The
		// boolean overload runs first, then the BillingResult overload with the converted result.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				boolean success = result.isSuccess();
				if (!success) {
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					billingSupported = false;
				} else {
					billingSupported = true;
					if (isBillingRestoreNeeded()) restorePurchasesAsync();
				}
				onBillingSetupFinished(success);
				onBillingSetupFinished(iabResultToBilling(result));
			}
		});
	}

	protected void restorePurchasesAsync() {
		restorePurchasesAsync(false, null, null);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, normally the UI thread. The inventory result is delivered through that handler
	 * while only the query starts on the new thread.
	 */
	protected void restorePurchasesAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus) {
		ThreadGroup tg = new RestorePurchasesThreadGroup("restorePurchasesThreadGroup");
		final Handler mainHandler = new Handler();
		Thread restoreTr = new RestorePurchasesThread(tg, new Runnable() {
			@Override
			public void run() {
				if (mHelper == null) return;
				try {
					mHelper.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Log.i(TAG, "onQueryInventoryFinished");
							if (result.isFailure()) {
								Log.i(TAG, "Failed to query inventory: " + result);
								return;
							}

							// Each owned purchase in the inventory is reported as restored, so
							// onItemBought can run again for items the app already granted.
							onInventoryQueried(inventory);

							List<Purchase> allPurchases = inventory.getAllPurchases();
							for (Purchase purchase : allPurchases) {
								onItemBought(purchase.getSku(), true);
							}
						}
					}, mainHandler);
				} catch (IabHelper.IabAsyncInProgressException aie) {
					Log.e(TAG, "restorePurchasesAsync failed, async in progress", aie);
				} catch (IllegalStateException ise) {
				    Log.e(TAG, "restorePurchasesAsync failed, illegal state", ise);
				}
			}
		});
		restoreTr.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper consumes results it recognises; all other requests go to the superclass.
		if (mHelper == null  || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected String getBillingEncodedPublicKey() {
		return null;
	}
	
	protected boolean isBillingRestoreNeeded() {
		return true;
	}

	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			try {
				// Errors from disposal are swallowed so super.onDestroy always runs.
				mHelper.disposeWhenFinished();
			} catch (Throwable tr) {}
		}
		super.onDestroy();
	}

	protected void showToastOnUI(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BillingActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A null result maps to null, and a null message becomes an empty debug message because the
	 * builder receives a non-null string.
	 */
	protected BillingResult iabResultToBilling(IabResult iabResult) {
		if (iabResult == null) return null;
		String message = iabResult.getMessage();
		return BillingResult.newBuilder()
				.setResponseCode(iabResponseCodeToBilling(iabResult.getResponse()))
				.setDebugMessage(message == null ? "" : message)
				.build();
	}

	@BillingClient.BillingResponseCode
	protected int iabResponseCodeToBilling(int response) {
		switch (response) {
			case 0:
				return BillingClient.BillingResponseCode.OK;
			case 1:
				return BillingClient.BillingResponseCode.USER_CANCELED;
			case 2:
				return BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
			case 3:
				return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
			case 4:
				return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
			case 5:
				return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
			case 6:
				return BillingClient.BillingResponseCode.ERROR;
			case 7:
				return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
			case 8:
				return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
			default: {
				Log.w(TAG, "iabResponseCode not recognized: " + response);
				return BillingClient.BillingResponseCode.ERROR;
			}
		}
	}
}
