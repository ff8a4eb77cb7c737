// Stand-in for Play Billing Library 4's Purchase (the library is not served here): a purchase of
// the stand-in store's account, as a test gives it (BillingClient.purchases).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real Purchase, which parses each field from its JSON, this stub takes every field
 * separately, so getOriginalJson need not agree with the other getters.
 */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final String orderId;
    private final ArrayList<String> skus;
    private final int purchaseState;
    boolean acknowledged;

    public Purchase(String originalJson, String signature, String purchaseToken, String orderId,
                    List<String> skus, int purchaseState, boolean acknowledged) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.skus = new ArrayList<>(skus);
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
