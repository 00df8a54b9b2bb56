/*
 * Runs in-app purchases through the Play Billing client library: it connects the client, loads
 * owned purchases and product details, verifies and grants bought items, and launches purchase and
 * subscription-change flows. Setup in initBilling leads to restorePurchases, then
 * queryInventoryAsync, and both hand their results to onInventoryQueried. Two synchronized maps
 * are shared by these callbacks: product details keyed by product ID, used to launch flows without
 * a new query, and purchases keyed by SKU, used to find the old token when a subscription is
 * replaced. Each operation first checks isBillingReady, and every result reaches the UI thread
 * through runOnUiThread.
 */
package com.mobile.bizo.billing;

import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener in initBilling, so purchases completed
 * through a launched flow arrive in onPurchasesUpdated.
 */
public class BillingLibV5Activity extends BillingActivity implements PurchasesUpdatedListener {
    protected static final String TAG = "BillingLibActivity";

    /**
     * Stays null until initBilling runs with the library enabled; isBillingReady treats null as
     * not ready, so methods called earlier log and return.
     */
    private BillingClient billingClient;

    /**
     * Cache filled by updateProductDetailsMap. Entries are only added or overwritten, never
     * removed, so details from earlier queries stay available to purchase(String, ...).
     */
    private Map<String, ProductDetails> productDetailsMap = Collections.synchronizedMap(new HashMap<String, ProductDetails>());
    /**
     * Maps each SKU to its Purchase. updatePurchases fills it only with the list from the second,
     * SUBS-typed query in queryPurchases, which updateSubscription relies on.
     */
    private Map<String, Purchase> purchasesMap = Collections.synchronizedMap(new HashMap<String, Purchase>());

    /**
     * Returns a new empty list by default, so nothing is queried unless a subclass overrides this;
     * the same holds for getBillingSubsSkus.
     */
    protected List<String> getBillingInAppSkus() {
        return new ArrayList<String>();
    }

    protected List<String> getBillingSubsSkus() {
        return new ArrayList<String>();
    }

    /**
     * When the library is disabled, setup is left to the superclass and billingClient stays null.
     * Otherwise pending purchases are enabled on the client and setup continues asynchronously in
     * the state listener.
     */
    @Override
    protected void initBilling() {
        if (!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The rest of setup, including the superclass callbacks and the billingSupported
                // flag, runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean setupOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        if (setupOk) {
                            billingSupported = true;
                            // On success, owned purchases are restored first and product details
                            // are queried only after that, so onInventoryQueried runs twice: first
                            // with the cached details and then with freshly queried ones.
                            restorePurchases(new QueryPurchasesCallback() {
                                @Override
                                public void onFinished(final List<Purchase> purchases) {
                                    queryInventoryAsync(new QueryInventoryCallback() {
                                        @Override
                                        public void onFinished(final Map<String, ProductDetails> productDetailsMap, String errorMsg) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A null map comes from the not-ready path of
                                                    // queryInventoryAsync; it is replaced by an empty
                                                    // map so onInventoryQueried never receives null.
                                                    Map<String, ProductDetails> finalProductDetailsMap = new HashMap<>();
                                                    if (productDetailsMap != null) {
                                                        finalProductDetailsMap.putAll(productDetailsMap);
                                                    }
                                                    onInventoryQueried(finalProductDetailsMap, purchases);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            Log.i(TAG, "Problem setting up in-app billing: " + billingResult.getDebugMessage());
                            billingSupported = false;
                        }

                        // Both overloads are called right after the restore is started, before any
                        // purchase or inventory result has arrived.
                        BillingLibV5Activity.this.onBillingSetupFinished(setupOk);

                        BillingLibV5Activity.this.onBillingSetupFinished(billingResult);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Receives the combined in-app and subscription purchase list. queryPurchases passes an empty
     * list when billing is not ready.
     */
    interface QueryPurchasesCallback {
        void onFinished(List<Purchase> purchases);
    }

    /**
     * Does nothing when billing is not ready, and then the callback is never invoked. Otherwise
     * each owned purchase is reported with its cached product details and passed to handlePurchase
     * with restored=true before the callback runs.
     */
    public void restorePurchases(final QueryPurchasesCallback callback) {
        if (!isBillingReady()) {
            Log.e(TAG, "RestorePurchases: Billing not ready");
            return;
        }
        queryPurchases(new QueryPurchasesCallback() {
            @Override
            public void onFinished(List<Purchase> purchases) {
                if (purchases == null) {
                    // onInventoryQueried is not executed when null is returned by queryPurchases
                    return;
                }

                // A copy is passed so the receiver cannot change the shared cache.
                Map<String, ProductDetails> finalProductDetailsMap = new HashMap<>();
                if (productDetailsMap != null) {
                    finalProductDetailsMap.putAll(productDetailsMap);
                }
                onInventoryQueried(finalProductDetailsMap, purchases);

                // Each purchase is verified and granted again on every restore; consumption or
                // acknowledgement is retried for any that are still pending.
                for (Purchase p : purchases) {
                    handlePurchase(p, true);
                }
                if (callback != null) {
                    callback.onFinished(purchases);
                }
            }
        });
    }

    /**
     * Queries in-app purchases, then subscriptions, and collects both into one list. If either
     * query returns a non-OK code, only a log line is written and the callback is never called.
     */
    protected void queryPurchases(final QueryPurchasesCallback callback) {
        // Captured by both nested listeners, so the second query appends to what the first one
        // added. Example: two in-app and one subscription purchase give a three-element list.
        final List<Purchase> purchases = new ArrayList<>();
        // When not ready, the callback gets the empty list synchronously on the calling thread
        // instead of through runOnUiThread.
        if (!isBillingReady()) {
            Log.e(TAG, "QueryPurchases: Billing not ready");
            if (callback != null) {
                callback.onFinished(purchases);
            }
            return;
        }

        final BillingClient client = billingClient;
        // The first query is typed INAPP even though its parameters are named subs.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchaseList) {
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchases.addAll(subsPurchaseList);
                    // Started only after the in-app query succeeds, so the two queries never run
                    // at the same time.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult purchaseResult, List<Purchase> purchaseList) {
                            if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchases.addAll(purchaseList);
                                // Only the subscription list goes into purchasesMap.
                                updatePurchases(purchaseList);

                                if (callback != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinished(purchases);
                                        }
                                    });
                                }
                            } else {
                                Log.e(TAG, "Querying sub purchases has failed. " + purchaseResult.getDebugMessage());
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Querying in app purchases has failed. " + subsResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Purchases from a completed flow are handled with restored=false. The result code is not
     * checked; a null list is skipped.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                handlePurchase(p, false);
            }
        }
    }

    /**
     * Grants items only for PURCHASED purchases that pass verifyPurchase, then either consumes or
     * acknowledges them on the server.
     */
    protected void handlePurchase(final Purchase purchase, boolean restored) {
        // Pending and other non-purchased states are ignored here; they are handled again when a
        // later update or restore reports them as PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (!verifyPurchase(purchase)) {
            return;
        }

        // Items are granted before consumption or acknowledgement and do not depend on it. A
        // purchase with several SKUs calls onItemBought once for each SKU.
        for (String sku : purchase.getSkus()) {
            onItemBought(sku, restored);
        }

        // avoid consume or acknowledge purchase when google play is disconnected
        if (!isBillingReady()) {
            return;
        }

        // The default isPurchaseConsumable returns false, so purchases are acknowledged unless a
        // subclass marks them consumable. Purchases that are already acknowledged are left alone.
        if (isPurchaseConsumable(purchase)) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
                    }
                }
            });
        } else if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // purchase is the snapshot captured when handlePurchase was called, so its
                    // isAcknowledged value reflects that moment and not the result of this call.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && !purchase.isAcknowledged()) {
                        Log.e(TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Both checks use the subclass's encoded public key with the purchase's original JSON and
     * signature. Failing either one rejects the purchase, and handlePurchase then grants nothing.
     */
    protected boolean verifyPurchase(Purchase purchase) {
        if (!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: signature failed");
            return false;
        }

        if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: lvl emulation detected");
            return false;
        }

        return true;
    }

    protected boolean isPurchaseConsumable(Purchase purchase) {
        return false;
    }

    /**
     * Receives product details keyed by product ID, or null together with a message when billing
     * is not ready.
     */
    interface QueryInventoryCallback {
        void onFinished(Map<String, ProductDetails> productDetailsMap, String errorMsg);
    }

    /**
     * Queries the SKU lists configured by the subclass.
     */
    protected void queryInventoryAsync(QueryInventoryCallback callback) {
        queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
    }

    /**
     * Runs the in-app query and then the subscription query, merging both into one map on the UI
     * thread. A failed in-app query is only logged, and the subscription query still runs.
     */
    protected void queryInventoryAsync(final List<String> inAppSkus, final List<String> subsSkus, final QueryInventoryCallback callback) {
        if (!isBillingReady()) {
            Log.e(TAG, "QueryInventory: Billing not ready");
            if (callback != null) {
                callback.onFinished(null, "Billing not ready");
            }
            return;
        }

        final BillingClient client = billingClient;

        // Each configured ID becomes one product entry typed INAPP. Subscription IDs are built the
        // same way with type SUBS in the second query.
        List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
        for (String sku : inAppSkus) {
            inAppProducts.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(inAppProducts)
                        .build();
        client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Local map, separate from the cache field of the same name. It is
                        // captured by the nested listener, so subscription results are added to
                        // the in-app results.
                        final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
                        // Append InApp Products
                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (productDetailsList != null) {
                                for (ProductDetails product : productDetailsList) {
                                    productDetailsMap.put(product.getProductId(), product);
                                }
                            }
                        } else {
                            Log.e(TAG, "Querying in app items has failed. " + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
                        }

                        // Readiness is checked again because the connection may have dropped while
                        // the first query was running. In that case the in-app results are
                        // discarded and the callback gets null.
                        if (!isBillingReady()) {
                            Log.e(TAG, "QueryInventory: Billing not ready");
                            if (callback != null) {
                                callback.onFinished(null, "Billing not ready");
                            }
                            return;
                        }

                        List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
                        for (String sku : subsSkus) {
                            subsProducts.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build());
                        }
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(subsProducts)
                                        .build();
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Append Subscription Products
                                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if (productDetailsList != null) {
                                                for (ProductDetails product : productDetailsList) {
                                                    productDetailsMap.put(product.getProductId(), product);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Querying subs items has failed. " + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
                                        }

                                        // The merged results are added to the cache before the
                                        // callback runs, so a later purchase can use them without
                                        // querying again.
                                        BillingLibV5Activity.this.updateProductDetailsMap(productDetailsMap);
                                        if (callback != null) {
                                            // errorMsg is always null here, even if one of the two
                                            // queries failed; a failure only shows up as missing
                                            // entries. Example: if the in-app query fails and the
                                            // subscription query returns "s1", the map holds only
                                            // "s1".
                                            callback.onFinished(productDetailsMap, null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Call this method in order to initialize purchase process
     */
    @Override
    public void purchaseItem(String sku) {
        purchaseItem(sku, null);
    }

    /**
     * Falls back to the superclass flow when the library is disabled; the offer tag is then
     * dropped. purchaseSubscription follows the same pattern with isSubs=true.
     */
    public void purchaseItem(String sku, String offerTag) {
        if (!isBillingLibEnabled()) {
            super.purchaseItem(sku);
            return;
        }

        purchase(sku, false, offerTag, null);
    }

    /**
     * Call this method in order to initialize purchase process
     */
    @Override
    public void purchaseSubscription(String sku) {
        purchaseSubscription(sku, null);
    }

    public void purchaseSubscription(String sku, String offerTag) {
        if (!isBillingLibEnabled()) {
            super.purchaseSubscription(sku);
            return;
        }

        purchase(sku, true, offerTag, null);
    }

    /**
     * Resolves product details for sku, from the cache or from a new query, and then launches the
     * flow. The isSubs flag only decides which query list an uncached SKU is added to.
     */
    protected void purchase(final String sku, final boolean isSubs, final String offerTag, final BillingFlowParams.SubscriptionUpdateParams subUpdateParams) {
        if (!billingSupported) {
            onBillingNotSupported();
            return;
        }

        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        // A cache hit launches the flow right away.
        final ProductDetails productDetails = (productDetailsMap != null) ? productDetailsMap.get(sku) : null;
        final List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        if (productDetails != null) {
            purchase(productDetails, offerTag, subUpdateParams);
        } else {
            // Sets remove duplicates before the requested SKU is added to one side. Example:
            // in-app ["a"], subs ["s1"] and a subscription purchase of "s2" query in-app ["a"] and
            // subs ["s1","s2"].
            Set<String> inappSkuList = new HashSet<>(getBillingInAppSkus());
            Set<String> subsSkuList = new HashSet<>(getBillingSubsSkus());
            (isSubs ? subsSkuList : inappSkuList).add(sku);
            queryInventoryAsync(new ArrayList<>(inappSkuList), new ArrayList<>(subsSkuList), new QueryInventoryCallback() {
                @Override
                public void onFinished(final Map<String, ProductDetails> productDetailsMap, String errorMsg) {
                    // A null map (billing not ready) or a SKU the store did not return both end in
                    // a launch exception.
                    final ProductDetails productDetails = (productDetailsMap != null) ? productDetailsMap.get(sku) : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (productDetails != null) {
                                purchase(productDetails, offerTag, subUpdateParams);
                            } else {
                                onLaunchPurchaseException(new RuntimeException("Product details not found for sku=" + sku));
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Builds the flow parameters for a single product and launches the flow with this activity.
     * Every failure, before or at launch, is reported through onLaunchPurchaseException.
     */
    protected void purchase(final ProductDetails productDetails, String offerTag, final BillingFlowParams.SubscriptionUpdateParams subUpdateParams) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // Only subscriptions need an offer token. With no tag, the first listed offer is used;
        // with tag "promo", the first offer whose tags contain "promo" is used. If no offer
        // matches, no token is set.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                    // take the first offer, or the first one carrying the requested tag
                    if (!TextUtils.isEmpty(offerTag) && !offer.getOfferTags().contains(offerTag)) {
                        continue;
                    }
                    productDetailsParamsBuilder.setOfferToken(offer.getOfferToken());
                    break;
                }
            }
        }
        // A NullPointerException thrown by build() is turned into a launch exception instead of
        // reaching the caller.
        try {
            productDetailsParamsList.add(productDetailsParamsBuilder.build());
        } catch (NullPointerException e) {
            Log.e(TAG, "Purchase: Product params building has failed", e);
            onLaunchPurchaseException(new RuntimeException("Product params building has failed"));
            return;
        }

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        // Set only on the subscription-change path started by updateSubscription.
        if (subUpdateParams != null) {
            billingFlowParamsBuilder.setSubscriptionUpdateParams(subUpdateParams);
        }
        BillingFlowParams flowParams = billingFlowParamsBuilder.build();

        // launchBillingFlow returns at once. A non-OK code means the flow did not start, while the
        // purchase outcome itself arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Launch purchasing flow has failed. " + billingResult.getDebugMessage());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage()));
        }
    }

    /**
     * Replaces the subscription held under purchasedSubSku with newSubSku. The old purchase is
     * looked up in purchasesMap, and the map is refreshed once through queryPurchases if it is not
     * there.
     */
    public void updateSubscription(final String purchasedSubSku, final String newSubSku, final String offerTag, @BillingFlowParams.SubscriptionUpdateParams.ReplaceProrationMode int replaceSkusProrationMode) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        final Purchase purchase = purchasesMap.get(purchasedSubSku);
        if (purchase != null) {
            updateSubscription(purchase, newSubSku, offerTag, replaceSkusProrationMode);
        } else {
            queryPurchases(new QueryPurchasesCallback() {
                @Override
                public void onFinished(List<Purchase> purchases) {
                    // The map is read again because queryPurchases refreshed it; the purchases
                    // argument is not used. If a query fails, this callback never runs and nothing
                    // is reported.
                    Purchase purchase = purchasesMap.get(purchasedSubSku);
                    if (purchase != null) {
                        updateSubscription(purchase, newSubSku, offerTag, replaceSkusProrationMode);
                    } else {
                        Log.e(TAG, "UpdateSubscription: not purchase found");
                        onLaunchPurchaseException(new RuntimeException("Purchased subscription not found"));
                    }
                }
            });
        }
    }

    /**
     * The old purchase's token tells the store which subscription to replace, and the given
     * proration mode is passed on. The new SKU then goes through the normal purchase path as a
     * subscription.
     */
    public void updateSubscription(Purchase purchase, String newSubSku, String offerTag, @BillingFlowParams.SubscriptionUpdateParams.ReplaceProrationMode int replaceSkusProrationMode) {
        purchase(newSubSku, true, offerTag, BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchase.getPurchaseToken())
                .setReplaceProrationMode(replaceSkusProrationMode)
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // query for purchases when resuming app
        if (isBillingLibEnabled()) {
            // Restores purchases on every resume so purchases made outside the app are picked up.
            // On the first resume the client is usually still connecting, so restorePurchases logs
            // and returns.
            restorePurchases(null);
        }
    }

    /**
     * The connection is ended only when it is ready. Any Throwable is swallowed so super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy() {
        if (isBillingReady()) {
            try {
                billingClient.endConnection();
            } catch (Throwable e) {

            }
        }

        super.onDestroy();
    }

    /**
     * Merges rather than replaces, so entries from earlier queries survive a query that returned
     * fewer products.
     */
    private void updateProductDetailsMap(final Map<String, ProductDetails> productDetailsMap) {
        this.productDetailsMap.putAll(productDetailsMap);
    }

    /**
     * A purchase with several SKUs is stored under each of them. A later purchase with the same
     * SKU overwrites the earlier one.
     */
    private void updatePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    this.purchasesMap.put(sku, purchase);
                }
            }
        }
    }

    /**
     * Every billing call checks this first. It is false before initBilling, when the library is
     * disabled and whenever the client reports it is not ready.
     */
    private boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Hook for subclasses, empty by default. It always receives a non-null copy of the details map
     * together with the owned purchases.
     */
    protected void onInventoryQueried(Map<String, ProductDetails> productDetailsMap, List<Purchase> purchases) {
    }

    /**
     * Returns true by default. A subclass returning false makes initBilling, purchaseItem and
     * purchaseSubscription use the superclass and stops the restore in onResume.
     */
    protected boolean isBillingLibEnabled() {
        return true;
    }
}
