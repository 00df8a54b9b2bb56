// Stand-in for Amazon IAP's PurchasingService: a local user, nothing for sale, purchases fail; only a test's ownForTest makes a SKU owned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    private static final UserData USER = new UserData("local-user", "US");
    private static final List<Receipt> OWNED = new ArrayList<>();
    private static PurchasingListener listener;
    /** Receipts already reported by an update without reset. */
    private static int reported;

    private PurchasingService() {}

    /** Test hook (production code never calls it): makes the local user own the SKU. */
    public static synchronized void ownForTest(String sku) {
        OWNED.add(new Receipt("receipt-" + (OWNED.size() + 1), sku, false, null));
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static synchronized void answer(final Consumer<PurchasingListener> call) {
        final PurchasingListener target = listener;
        if (target != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(target));
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return id;
    }

    /** Nothing is for sale: every SKU asked for is unavailable. */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Set<String> unavailable = new HashSet<>(skus);
        answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                new HashMap<String, Product>(), unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        // Every purchase fails with no receipt, where the real service runs its purchase flow.
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, USER, null)));
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        // Without reset only receipts added since the previous call come back; more pages are
        // never reported.
        final List<Receipt> receipts = new ArrayList<>(OWNED.subList(reset ? 0 : reported, OWNED.size()));
        reported = OWNED.size();
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                USER, receipts, false)));
        return id;
    }

    /** There is no store to tell; fulfilment changes nothing here. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {}
}
