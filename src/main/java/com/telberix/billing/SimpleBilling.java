/*
 * Defines the billing API the app calls, plus its callback and value types. A BillingListener
 * receives initialization, purchase and error events, and an OwnedProductsListener receives the
 * result of one owned-products query. OwnedProduct carries a product id with its order id, and
 * BuyableProduct carries a product id with its description and price.
 */
package com.telberix.billing;

import android.app.Activity;

import java.util.List;

public interface SimpleBilling {
    public interface BillingListener {
        void onBillingInitialized();
        void setPurchasesToSettings(Activity activity, List<OwnedProduct> ownedProducts);
        void onProductPurchased(List<OwnedProduct> ownedProducts);
        void onBillingError(String error_message);
    }

    public interface OwnedProductsListener {
        /**
         * In GoogleBilling, buyableProducts is null when either query fails, while the two other
         * lists are still passed, possibly empty.
         */
        void onOwnedProducts(List<OwnedProduct> ownedProducts, List<String> pendingProductIds, List<BuyableProduct> buyableProducts);
    }

    class OwnedProduct {
        public String productId;
        public String orderId;

        OwnedProduct(String productId, String orderId) {
            this.productId = productId;
            this.orderId   = orderId;
        }
    }

    class BuyableProduct {
        public String productId;
        public String description;
        public String price;

        BuyableProduct(String productId, String description, String price) {
            this.productId   = productId;
            this.description = description;
            this.price       = price;
        }
    }

    void loadOwnedPurchases(Activity activity, List<String> allProductIds, OwnedProductsListener ownedProductsListener);
    void purchase(Activity activity, String product_id);
}
