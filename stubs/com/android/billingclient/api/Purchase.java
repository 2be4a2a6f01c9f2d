package com.android.billingclient.api;

import java.util.List;

import org.json.JSONArray;

/** Stand-in for Play Billing's Purchase (see BillingClient): a paid subscription. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final List<String> products;

    Purchase(String productId) {
        products = List.of(productId);
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Always PURCHASED here, whereas Play Billing can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getOriginalJson() {
        return "{\"productIds\":" + new JSONArray(products) + ",\"purchaseState\":" + getPurchaseState() + "}";
    }
}
