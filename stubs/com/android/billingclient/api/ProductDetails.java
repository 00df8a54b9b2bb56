// Stand-in for the Play Billing client's ProductDetails (none exist here: the stand-in store sells nothing).
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {

    public abstract String getProductId();

    public abstract String getProductType();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {

        public abstract List<String> getOfferTags();

        public abstract String getOfferToken();
    }
}
