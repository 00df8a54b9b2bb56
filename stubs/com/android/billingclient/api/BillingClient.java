// Stand-in for the Play Billing client (5.x API): a store with nothing for sale; nothing is owned unless a test's own ownForTest call adds it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    /** Owned purchases by product type; filled only by ownForTest. */
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {}

    /** Test hook (production code never calls it): makes the account own a purchase, as the store would list it. */
    public static synchronized void ownForTest(String productType, String originalJson, String signature) throws JSONException {
        List<Purchase> purchases = OWNED.get(productType);
        if (purchases == null) OWNED.put(productType, purchases = new ArrayList<>());
        purchases.add(new Purchase(originalJson, signature));
    }

    private static synchronized List<Purchase> owned(String productType) {
        List<Purchase> purchases = OWNED.get(productType);
        return purchases != null ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    /** Removes (consume) or only finds (acknowledge) an owned purchase by token. */
    private static synchronized boolean findOwned(String purchaseToken, boolean remove) {
        for (List<Purchase> purchases : OWNED.values()) {
            for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    if (remove) it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * The context is ignored here; the real builder's build() throws when the context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always reports OK at once through the main looper; the real client binds to the Play
        // Store service and can fail or later disconnect.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = owned(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.productType, listener);
    }

    /** Nothing is for sale: no product has details. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<SkuDetails>()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<ProductDetails>()));
    }

    /**
     * Always refuses with ITEM_UNAVAILABLE and shows nothing, where the real client opens the
     * purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean owned = findOwned(params.purchaseToken, true);
        mainHandler.post(() -> listener.onConsumeResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final boolean owned = findOwned(params.purchaseToken, false);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned")));
    }

    public static final class Builder {

        private Builder() {}

        /**
         * Unlike the real builder, build() here throws neither when pending purchases were not
         * enabled nor when no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /** No purchase flow ever completes here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * Only codes 0 to 8 exist here; the real annotation also defines negative codes such as
     * SERVICE_DISCONNECTED.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
