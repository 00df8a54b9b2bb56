// Stand-in for the Play Billing client's SkuDetails (none exist here: the stand-in store sells nothing).
package com.android.billingclient.api;

public abstract class SkuDetails {

    public abstract String getSku();
}
