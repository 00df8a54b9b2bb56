// Stand-in for the vending Inventory: the owned purchases found by a query.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    final List<Purchase> purchases = new ArrayList<>();

    Inventory() {}

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
