// Stand-in for the vending IabHelper (billing v3 helper): setup works, nothing can be bought; owned = only signed purchases a test's ownForTest added.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final List<Purchase> OWNED = new ArrayList<>();

    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
        signatureBase64 = base64PublicKey;
    }

    /** Test hook (production code never calls it): makes the account own a purchase, as the store would list it. */
    public static synchronized void ownForTest(String itemType, String purchaseJson, String signature) throws JSONException {
        OWNED.add(new Purchase(itemType, purchaseJson, signature));
    }

    public void enableDebugLogging(boolean enable) {}

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Reports success whether or not billing exists; the real helper binds the billing service
        // and can fail.
        mainHandler.post(() -> {
            if (!disposed) listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
        });
    }

    /** Flows end at once here, so none is ever left running. */
    public boolean isPurchaseFlowAlreadyLaunched() {
        return false;
    }

    public synchronized void flagEndAsync() {
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        mainHandler.post(() -> {
            if (!disposed) listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener);
    }

    /** Purchases whose signature does not verify against the key are left out, as the real helper does. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener, Handler handler) throws IabAsyncInProgressException {
        // No setup or disposed check here; the real helper throws IllegalStateException before
        // setup finishes or after disposal.
        synchronized (this) {
            if (asyncInProgress) throw new IabAsyncInProgressException("Can't start refresh inventory: another async operation is in progress.");
            asyncInProgress = true;
        }
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : OWNED) {
                if (Security.verifyPurchase(signatureBase64, purchase.originalJson, purchase.signature)) inventory.purchases.add(purchase);
            }
        }
        handler.post(() -> {
            flagEndAsync();
            if (!disposed) listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    /** No purchase activity is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
