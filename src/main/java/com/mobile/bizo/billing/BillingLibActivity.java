/*
 * Replaces the IabHelper path with a BillingClient connection unless isBillingLibEnabled returns
 * false, in which case every overridden entry point falls back to the superclass. After the
 * connection is set up, purchases are restored by querying in-app and then subscription purchases.
 * Each purchased, signature-verified one is handled: it is reported through onItemBought and then
 * consumed or acknowledged. SKU details for the configured SKUs are then fetched and passed to
 * onInventoryQueried. Two synchronized caches hold shared state: skuDetailsMap lets purchase
 * launch without a query, and purchasesMap lets updateSubscription find the token of the
 * subscription being replaced. Purchases are restored again on each resume, and the connection
 * ends in onDestroy.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingLibActivity extends BillingActivity implements PurchasesUpdatedListener {

    /**
     * Receives SKU details keyed by SKU with a null message after a query, or a null map and an
     * error message when billing is not ready.
     */
    interface QueryInventoryCallback {
        void onFinished(Map<String, SkuDetails> skuDetailsMap, String errorMessage);
    }

    /**
     * Receives the purchases gathered by queryPurchases.
     */
    interface QueryPurchasesCallback {
        void onFinished(List<Purchase> purchases);
    }

    protected static final String TAG = "BillingLibActivity";
    private BillingClient billingClient;
    /**
     * Cache of SKU details keyed by SKU. It is only merged into, never cleared, and purchase
     * checks it before querying the store.
     */
    private Map<String, SkuDetails> skuDetailsMap = Collections.synchronizedMap(new HashMap<String, SkuDetails>());
    /**
     * Maps every SKU of a subscription purchase to that purchase. A later purchase with the same
     * SKU overwrites the earlier entry.
     */
    private Map<String, Purchase> purchasesMap = Collections.synchronizedMap(new HashMap<String, Purchase>());

    /**
     * Empty by default. The SKUs listed here and in getBillingSubsSkus are the ones queried after
     * setup and added to every on-demand details query.
     */
    protected List<String> getBillingInAppSkus() {
        return new ArrayList<>();
    }

    protected List<String> getBillingSubsSkus() {
        return new ArrayList<>();
    }

    @Override
    protected void initBilling() {
        if (!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        // enablePendingPurchases lets pending purchases be delivered; handlePurchase then ignores
        // them until they reach the PURCHASED state.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(BillingLibActivity.this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // The setup result is handled through runOnUiThread so billingSupported and the
                // subclass hooks are updated on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        if (!success) {
                            Log.i(TAG, "Problem setting up in-app billing: " + billingResult.getDebugMessage());
                            billingSupported = false;
                        } else {
                            billingSupported = true;
                            // Restore runs first and the details query only starts from its
                            // callback. If the purchase queries fail, that callback is never
                            // reached, so no details are fetched at setup.
                            restorePurchases(new QueryPurchasesCallback() {
                                @Override
                                public void onFinished(final List<Purchase> purchases) {
                                    queryInventoryAsync(new QueryInventoryCallback() {
                                        @Override
                                        public void onFinished(final Map<String, SkuDetails> skuDetailsMap, String errorMessage) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Copies into a fresh map so a null details map
                                                    // reaches the hook as an empty map.
                                                    Map<String, SkuDetails> allSkuMap = new HashMap<>();
                                                    if (skuDetailsMap != null) allSkuMap.putAll(skuDetailsMap);
                                                    onInventoryQueried(allSkuMap, purchases);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                        // Both setup hooks run right after the restore chain is started, so they
                        // fire before its purchases or details arrive.
                        BillingLibActivity.this.onBillingSetupFinished(success);
                        BillingLibActivity.this.onBillingSetupFinished(billingResult);
                    }
                });
            }
        });
    }

    /**
     * When the client is not ready, this returns without calling the callback. The hook first
     * receives the currently cached details, which are empty on the first run, and then each
     * purchase is handled as restored.
     */
    public void restorePurchases(final QueryPurchasesCallback callback) {
        if (!isBillingReady()) {
            Log.e(TAG, "RestorePurchases: Billing not ready");
            return;
        }
        queryPurchases(new QueryPurchasesCallback() {
            @Override
            public void onFinished(List<Purchase> purchases) {
                if (purchases != null) {
                    Map<String, SkuDetails> allSkuMap = new HashMap<>();
                    if (skuDetailsMap != null) allSkuMap.putAll(skuDetailsMap);
                    onInventoryQueried(allSkuMap, purchases);
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }
                    if (callback != null) callback.onFinished(purchases);
                }
            }
        });
    }

    /**
     * Queries in-app purchases and then subscriptions one after the other into one list; the
     * callback is posted to the UI thread only if both succeed. For example, two in-app purchases
     * and one subscription give a list of three, while only the subscription's SKUs go into
     * purchasesMap. If not ready, the callback gets an empty list at once on the calling thread.
     */
    protected void queryPurchases(final QueryPurchasesCallback callback) {
        final List<Purchase> purchases = new ArrayList<>();

        if (!isBillingReady()) {
            Log.e(TAG, "QueryPurchases: Billing not ready");
            if (callback != null) callback.onFinished(purchases);
            return;
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchases.addAll(list);
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchases.addAll(list);
                                updatePurchases(list);
                                if (callback != null) runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinished(purchases);
                                    }
                                });
                            } else {
                                Log.e(TAG, "Querying sub purchases has failed. " + billingResult.getDebugMessage());
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Querying in app purchases has failed. " + billingResult.getDebugMessage());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase, false);
            }
        }
    }

    /**
     * Skips purchases that are not PURCHASED, such as pending ones, and purchases that fail
     * verification. onItemBought runs for every SKU before consuming or acknowledging, so the item
     * is granted even if that later step fails.
     */
    protected void handlePurchase(final Purchase purchase, boolean restored) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !verifyPurchase(purchase)) return;

        for (String sku : purchase.getSkus()) {
            onItemBought(sku, restored);
        }

        // Consumable purchases are consumed; all others are acknowledged unless already
        // acknowledged. Because isPurchaseConsumable returns false by default, purchases are only
        // acknowledged unless a subclass overrides it.
        if (!isBillingReady()) return;
        if (isPurchaseConsumable(purchase)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
                    }
                }
            });
        } else if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Logs only when the call failed and the purchase object captured earlier
                    // still reports not acknowledged.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            && !purchase.isAcknowledged()) {
                        Log.e(TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Both checks use the subclass's public key with the purchase's original JSON and signature.
     * The purchase is accepted only if the signature verifies and no LVL emulation is reported.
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

    protected void queryInventoryAsync(QueryInventoryCallback callback) {
        queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
    }

    /**
     * Queries in-app details and then subscription details, with each response handled on the UI
     * thread and both adding to one map. A failed half is only logged, so the callback can get a
     * partial map. For example, a lookup for [a, b] in which only a is found, followed by a failed
     * subscription query, delivers {a}.
     */
    protected void queryInventoryAsync(final List<String> inAppSkus, final List<String> subsSkus, final QueryInventoryCallback callback) {
        if (!isBillingReady()) {
            Log.e(TAG, "QueryInventory: Billing not ready");
            if (callback != null) callback.onFinished(null, "Billing not ready");
            return;
        }

        SkuDetailsParams itemsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inAppSkus).build();
        billingClient.querySkuDetailsAsync(itemsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<String, SkuDetails> items = new HashMap<>();

                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list != null) {
                                for (SkuDetails skuDetails : list) {
                                    items.put(skuDetails.getSku(), skuDetails);
                                }
                            }
                        } else {
                            Log.e(TAG, "Querying in app items has failed. " + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
                        }
                        // Readiness is checked again because the connection may have changed
                        // during the first query.
                        if (!isBillingReady()) {
                            Log.e(TAG, "QueryInventory: Billing not ready");
                            if (callback != null) callback.onFinished(null, "Billing not ready");
                            return;
                        }

                        SkuDetailsParams subsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(subsSkus).build();
                        billingClient.querySkuDetailsAsync(subsParams, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> list) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if (list != null) {
                                                for (SkuDetails skuDetails : list) {
                                                    items.put(skuDetails.getSku(), skuDetails);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Querying subs items has failed. " + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
                                        }

                                        // Merged into the shared cache before the callback, so a
                                        // later purchase of these SKUs launches without another
                                        // query.
                                        updateSkuDetailsMap(items);
                                        if (callback != null) callback.onFinished(items, null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void purchaseItem(final String sku) {
        if (!isBillingLibEnabled()) {
            super.purchaseItem(sku);
            return;
        }

        purchase(sku, false, null);
    }

    @Override
    public void purchaseSubscription(final String sku) {
        if (!isBillingLibEnabled()) {
            super.purchaseSubscription(sku);
            return;
        }

        purchase(sku, true, null);
    }

    /**
     * A cached SKU launches at once. Otherwise the configured SKUs, plus this one added to the set
     * for its type, are queried first; the sets remove duplicates. For example, buying an unknown
     * "x" as a subscription queries the subscription SKUs plus "x" and launches only if "x" comes
     * back.
     */
    protected void purchase(final String sku, boolean isSubscription, final BillingFlowParams.SubscriptionUpdateParams subUpdateParams) {
        if (!billingSupported) {
            onBillingNotSupported();
            return;
        }

        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        SkuDetails skuDetails = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
        if (skuDetails != null) {
            purchase(skuDetails, subUpdateParams);
        } else {
            final Set<String> inAppSkus = new HashSet<>(getBillingInAppSkus());
            final Set<String> subsSkus = new HashSet<>(getBillingSubsSkus());

            if (isSubscription) subsSkus.add(sku);
            else inAppSkus.add(sku);

            queryInventoryAsync(new ArrayList<>(inAppSkus), new ArrayList<>(subsSkus), new QueryInventoryCallback() {
                @Override
                public void onFinished(Map<String, SkuDetails> skuDetailsMap, String errorMessage) {
                    // The lookup uses the callback's map parameter, which hides the field of the
                    // same name.
                    final SkuDetails skuDetails = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (skuDetails != null) {
                                purchase(skuDetails, subUpdateParams);
                            } else {
                                onLaunchPurchaseException(new RuntimeException("Sku details not found for sku=" + sku));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * launchBillingFlow only reports whether the flow could start; a non-OK code goes to
     * onLaunchPurchaseException with the code and message. The purchase outcome itself arrives
     * later through onPurchasesUpdated.
     */
    protected void purchase(SkuDetails skuDetails, BillingFlowParams.SubscriptionUpdateParams subUpdateParams) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        if (subUpdateParams != null) flowParamsBuilder.setSubscriptionUpdateParams(subUpdateParams);
        BillingFlowParams flowParams = flowParamsBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Launch purchasing flow has failed. " + billingResult.getDebugMessage());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage()));
        }
    }

    /**
     * The old subscription's purchase is needed for its token. On a cache miss, queryPurchases
     * refreshes purchasesMap and the lookup is tried once more before the failure is reported
     * through onLaunchPurchaseException.
     */
    public void updateSubscription(final String purchasedSubSku, final String newSubSku, final int prorationMode) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        Purchase purchase = purchasesMap.get(purchasedSubSku);
        if (purchase != null) {
            updateSubscription(purchase, newSubSku, prorationMode);
        } else {
            queryPurchases(new QueryPurchasesCallback() {
                @Override
                public void onFinished(List<Purchase> purchases) {
                    Purchase purchase = purchasesMap.get(purchasedSubSku);
                    if (purchase != null) {
                        updateSubscription(purchase, newSubSku, prorationMode);
                    } else {
                        Log.e(TAG, "UpdateSubscription: not purchase found");
                        onLaunchPurchaseException(new RuntimeException("Purchased subscription not found"));
                    }
                }
            });
        }
    }

    /**
     * Passes the old token and proration mode as update parameters to the subscription purchase
     * path, so the new SKU's details are looked up or queried as for a normal purchase.
     */
    public void updateSubscription(Purchase purchase, String newSubSku, int prorationMode) {
        purchase(newSubSku, true, BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchase.getPurchaseToken())
                .setReplaceProrationMode(prorationMode)
                .build());
    }

    /**
     * Default false, which makes every purchase acknowledged rather than consumed.
     */
    protected boolean isPurchaseConsumable(Purchase purchase) {
        return false;
    }

    /**
     * Default does nothing. During setup it can run twice, once from restorePurchases with cached
     * details and once after the details query.
     */
    protected void onInventoryQueried(Map<String, SkuDetails> skuDetailsMap, List<Purchase> purchases) {
    }

    @Override
    protected void onResume() {
        // Restores on every resume. Before setup completes the client is not ready, so this only
        // logs.
        super.onResume();
        if (isBillingLibEnabled()) {
            restorePurchases(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            try {
                // Errors from ending the connection are swallowed so super.onDestroy still runs.
                billingClient.endConnection();
            } catch (Throwable e) {
            }
        }
        super.onDestroy();
    }

    private void updateSkuDetailsMap(Map<String, SkuDetails> skuDetailsMap) {
        // Existing SKUs are overwritten and others are kept.
        this.skuDetailsMap.putAll(skuDetailsMap);
    }

    private void updatePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A purchase covering several SKUs is stored under each of them.
                for (String sku : purchase.getSkus()) {
                    purchasesMap.put(sku, purchase);
                }
            }
        }
    }

    private boolean isBillingReady() {
        // False until the client exists and reports a live connection; every store call above
        // checks this first.
        return billingClient != null && billingClient.isReady();
    }

    protected boolean isBillingLibEnabled() {
        // Subclasses return false to route setup and purchases through the IabHelper path of the
        // superclass.
        return true;
    }
}
