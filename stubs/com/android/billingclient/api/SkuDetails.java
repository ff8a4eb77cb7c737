// Stand-in for Play Billing Library 4's SkuDetails (the library is not served here): a product
// that the stand-in store sells, as a test gives it (BillingClient.products).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String description;
    private final String price;

    public SkuDetails(String sku, String description, String price) {
        this.sku = sku;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
