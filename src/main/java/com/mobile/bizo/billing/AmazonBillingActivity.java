package com.mobile.bizo.billing;

import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.BatchActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity which provides billing in-app purchase system via AmazonIAP.
 */
public abstract class AmazonBillingActivity extends BatchActivity {
	/*
	 * Stores Amazon user id if user is logged in or null if not
	 */
	private String amazonUserId;

	/*
	 * Stores amazon user marketplace
	 */
	private String amazonMarketplace;

	/** Latest product data response. */
	private ProductDataResponse productData;

	/*
	 * Returns true if there is defined some item SKUs so user can try
	 * making purchase and this Activity will run AmazonIAP
	 */
	protected boolean isAmazonBillingEnabled() {
		// Null or empty SKUs disable billing. The default getAmazonSkus returns null, so
		// subclasses must override it to enable billing.
		String[] skus = getAmazonSkus();
		return skus != null && skus.length > 0;
	}

	/*
	 * This method is invoked when the item purchase finished successfully or
	 * is restored by AmazonIAP.
	 * 
	 * @param restored - indicates situation when item purchase was not made at
	 * all but user already purchased it before
	 */
	protected void onAmazonItemBought(String itemId, boolean restored) {
		showToastOnUI(getString(R.string.billing_item_bought) + " itemId=" + itemId + ", restored=" + restored);
	}

	/**
	 * This method is invoked when an item purchased by the user has been
	 * revoked.
	 * 
	 * @param sku
	 *            the sku of the revoked item.
	 * @param cancelDate
	 *            the time at which the entitlement was cancelled, or the current
	 *            time if unknown.
	 */
	protected void onAmazonItemRevoked(String sku, long cancelDate) {
		showToastOnUI("Item has been revoked: " + sku);
	}

	/*
	 * This method is invoked when Amazon purchase process failed.
	 */
	protected void onAmazonPurchaseFailed(String itemId) {
		showToastOnUI(getString(R.string.amazon_purchase_failed));
	}

	/*
	 * Checks if this application was installed from Amazon App Store
	 */
	protected boolean isAppFromAmazonAppStore() {
		// The installer name is null when the installer is unknown, which counts as not from the
		// store.
		String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
		return installerPackageName != null && installerPackageName.startsWith("com.amazon");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isAmazonBillingEnabled()) {
			initAmazonBilling();
		}
	}

	/**
	 * Runs in onCreate, so the listener is registered before the requests sent from onStart and
	 * onResume.
	 */
	protected void initAmazonBilling() {
		// Register listener with PurchasingService
		PurchasingService.registerListener(this.getApplicationContext(), new AmazonPurchasingListener());
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (isAmazonBillingEnabled()) {
			final Set<String> productSkus = new HashSet<String>(Arrays.asList(getAmazonSkus()));

			// The response is stored and later read by isAmazonProductAvailable.
			PurchasingService.getProductData(productSkus); // Request product data for the SKUs
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The user id must arrive before purchases are possible. restoreAmazonItemsAsync checks
		// for enabled billing on its own.
		if (isAmazonBillingEnabled()) {
			// Get user data
			PurchasingService.getUserData();
		}
		// Get purchase updates
		restoreAmazonItemsAsync();
	}

	/*
	 * Queries list of already purchased items. Returns false if Amazon billing is disabled and no items will be restored. Returns true otherwise.
	 */
	public boolean restoreAmazonItemsAsync() {
		if (isAmazonBillingEnabled()) {
			// With false, the service returns updates since the previous call rather than the full
			// purchase history.
			PurchasingService.getPurchaseUpdates(false);
			return true;
		}
		
		return false;
	}
	
	/*
	 * Call this method when user want to purchase an item and this activity will
	 * run Amazon purchase system.
	 */
	public void purchaseAmazonItem(String itemId) {
		// Until both the user data and the product data responses have arrived, this fails at once
		// through onAmazonPurchaseFailed.
		if (isAmazonProductAvailable(itemId)) {
			PurchasingService.purchase(itemId);
		} else {
			onAmazonPurchaseFailed(itemId);
		}
	}

	protected String[] getAmazonSkus() {
		return null;
	}

	/**
	 * Checks whether the product SKU can be purchased.
	 * 
	 * @param sku
	 * @return true if the user is known, product data was loaded successfully
	 *         and the SKU is valid and available.
	 */
	protected boolean isAmazonProductAvailable(String sku) {
		// The null check comes first so that productData is never dereferenced when it is null.
		final boolean productDataAvailable = productData != null && productData.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;

		return amazonUserId != null // User is logged in
				&& productDataAvailable // Product data loaded
				&& productData.getProductData().containsKey(sku) // SKU is
				                                                    // valid
				&& !productData.getUnavailableSkus().contains(sku); // SKU
		                                                               // is
		                                                               // available
	}

	private void setProductData(final ProductDataResponse response) {
		productData = response;
	}

	/*
	 * Verifies a purchase receipt before the item is granted. Accepts every
	 * receipt by default.
	 */
	protected boolean verifyAmazonPurchase(Receipt receipt, UserData userData) {
		return true;
	}

	/*
	 * Handles a receipt: reports revoked items, or grants verified items and
	 * notifies fulfillment.
	 */
	private void handleAmazonPurchase(Receipt receipt, UserData userData, boolean restored) {
		// Any throwable from the revoke or grant callbacks, including overrides, is reported as a
		// failed purchase. If onAmazonItemBought throws, fulfillment is not notified.
		try {
			if (receipt.isCanceled()) {
				// This means the customer wants their entitlement revoked
				long cancelDate = receipt.getCancelDate() != null ? receipt.getCancelDate().getTime() : System.currentTimeMillis();
				onAmazonItemRevoked(receipt.getSku(), cancelDate);
			} else if (verifyAmazonPurchase(receipt, userData)) {
				onAmazonItemBought(receipt.getSku(), restored);
				// Fulfillment is sent only after the grant callback returns. Unverified receipts
				// are neither granted nor fulfilled.
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED); // Call when customer was entitled with items.
			}
		} catch(Throwable e) {
			onAmazonPurchaseFailed(receipt.getSku());
		}
	}

	/*
	 * Listener for PurchasingService responses.
	 */
	private class AmazonPurchasingListener implements PurchasingListener {
		private static final String TAG = "AmazonBillingPurchasingListener";
		
		@Override
		public void onUserDataResponse(final UserDataResponse response) {
			Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ")" + " userIdRequestStatus: " + response.getRequestStatus() + ")");

			final UserDataResponse.RequestStatus status = response.getRequestStatus();
			// Other statuses leave the stored user id and marketplace unchanged.
			switch (status) {
				case SUCCESSFUL:
					Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
					amazonUserId = response.getUserData().getUserId();
					amazonMarketplace = response.getUserData().getMarketplace();
					break;

				case FAILED:
				case NOT_SUPPORTED:
					Log.d(TAG, "onUserDataResponse failed, status code is " + status);
					amazonUserId = null;
					amazonMarketplace = null;
					break;
			}
		}

		@Override
		public void onProductDataResponse(final ProductDataResponse response) {
			Log.d(TAG, "onProductDataResponse: RequestStatus (" + response.getRequestStatus() + ")");

			setProductData(response);
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {
			final String requestId = response.getRequestId().toString();
			final String userId = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = response.getRequestStatus();
			
			Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

			switch (status) {
				case SUCCESSFUL:
					final Receipt receipt = response.getReceipt();
					amazonUserId = response.getUserData().getUserId();
					amazonMarketplace = response.getUserData().getMarketplace();
					
					Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());		
					handleAmazonPurchase(receipt, response.getUserData(), false);					
					break;

				case ALREADY_PURCHASED:
					Log.i(TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");					
					break;

				case INVALID_SKU:
					Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
					break;

				case FAILED:
				case NOT_SUPPORTED:
					Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
					// Failed responses may carry no receipt
					final Receipt failedReceipt = response.getReceipt();
					// The SKU passed on may be null, so overrides of onAmazonPurchaseFailed must
					// accept null.
					onAmazonPurchaseFailed(failedReceipt != null ? failedReceipt.getSku() : null);
					break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
			Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");

			final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
			switch (status) {
				case SUCCESSFUL:
					amazonUserId = response.getUserData().getUserId();
					amazonMarketplace = response.getUserData().getMarketplace();
					
					for (final Receipt receipt : response.getReceipts()) {
						// Each receipt is handled with restored set to true, so handlers may see
						// SKUs they have already granted.
						handleAmazonPurchase(receipt, response.getUserData(), true);
					}
										
					if (response.hasMore()) {
						// The next page comes back to this same method, so fetching repeats until
						// hasMore is false.
						PurchasingService.getPurchaseUpdates(false); // Fetch remaining updates
					}
					break;

				case FAILED:
				case NOT_SUPPORTED:
					// Nothing is retried here. The next onResume sends a new request.
					Log.d(TAG, "onProductDataResponse: failed, should retry request");					
					break;
			}
		}
	}
	
}
