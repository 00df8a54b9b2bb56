// Stand-in for the Play Billing client's SkuDetailsParams (the stand-in store has no details to look up).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {

    private SkuDetailsParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {}

        public Builder setType(String type) {
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
