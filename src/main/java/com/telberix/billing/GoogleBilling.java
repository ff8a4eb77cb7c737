/*
 * Wraps the Play Billing client for one-time in-app products and turns its results into plain
 * callbacks. The constructor builds the client and starts a connection that is retried with
 * growing delays after a disconnect. purchase() looks up one product and launches the store's
 * purchase flow, whose outcome comes back through the client's update listener into
 * handlePurchase. Purchased items are acknowledged if needed, checked against the license key, and
 * reported as OwnedProduct lists, while loadOwnedPurchases gathers owned and pending items and
 * then prices. Each failure becomes a text message sent to the BillingListener on the UI thread.
 */
package com.telberix.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GoogleBilling implements SimpleBilling {
    /**
     * Static, so it is shared by all instances; reconnect attempts are queued on the main thread.
     */
    private static final Handler      handler                         = new Handler(Looper.getMainLooper());
    private static final long         RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Cap of 15 minutes, that is 900,000 ms, on the reconnect delay.
     */
    private static final long         RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * Delay before the next reconnect attempt; it doubles on each disconnect and goes back to one
     * second after a successful setup.
     */
    private              long         reconnectMilliseconds           = RECONNECT_TIMER_START_MILLISECONDS;

    private final BillingClient    billingClient;
    private final BillingListener  listener;
    /**
     * Key string passed to Security.verifyPurchase for every signature check.
     */
    private final String           LICENSE_KEY;

    /**
     * Local codes used only to build BillingResults, so getErrorMessage can map them to the
     * messages in its switch.
     */
    private interface ResponseCode {
        int INVALID_SIGNATURE        = -9942;
        int BILLING_CLIENT_NOT_READY = -9943;
    }

    public GoogleBilling(Activity activity, String license_key, BillingListener listener) {
        this.listener    = listener;
        this.LICENSE_KEY = license_key;

        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // A non-OK flow result is reported as an error and its purchase list is
                        // ignored.
                        if (ckeckBillingResult(activity, billingResult)) {
                            if (purchases != null) {
                                for (Purchase purchase : purchases) {
                                    handlePurchase(activity, purchase);
                                }
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // The connection starts at once; until setup finishes, isReady is false, so
        // loadOwnedPurchases does nothing and purchase reports an error.
        initConnection(activity);
    }

    private void initConnection(Activity activity) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup is only reported; no retry is scheduled from here, only after a
                // disconnect.
                if (!ckeckBillingResult(activity, billingResult)) {
                    return;
                }
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

                activity.runOnUiThread(listener::onBillingInitialized);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retry with exponential backoff, capped at the maximum delay
                handler.postDelayed(() -> initConnection(activity), reconnectMilliseconds);
                // The current delay is used first and then doubled: 1 s, 2 s, 4 s and so on; 1000
                // × 2^10 = 1,024,000 exceeds the cap, so the tenth doubling in a row is clipped to
                // 900,000 ms.
                reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
            }
        });
    }

    /**
     * Returns whether the purchase JSON and signature verify with LICENSE_KEY; on failure it also
     * logs and sends the INVALID_SIGNATURE message, so callers just stop on false.
     */
    private boolean verifyPurchaseSignature(Activity activity, Purchase purchase) {
        if (Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), LICENSE_KEY)) {
            return true;
        }
        Log.e("navigationwear", "Invalid signature on purchase.");
        activity.runOnUiThread(() -> listener.onBillingError(getErrorMessage(activity, BillingResult.newBuilder().setResponseCode(ResponseCode.INVALID_SIGNATURE).build())));
        return false;
    }

    /**
     * Verification comes first so an unverified purchase is not acknowledged here. After a
     * successful acknowledgement, each SKU of the purchase becomes an OwnedProduct sharing its
     * order id, so two SKUs on one order give two entries.
     */
    private void acknowledgePurchase(Activity activity, Purchase purchase) {
        if (!verifyPurchaseSignature(activity, purchase)) {
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (!ckeckBillingResult(activity, billingResult)) {
                    return;
                }

                List<OwnedProduct> ownedProducts= new ArrayList<>();
                for (String productId : purchase.getSkus()) {
                    ownedProducts.add(new OwnedProduct(productId, purchase.getOrderId()));
                }

                activity.runOnUiThread(() -> listener.onProductPurchased(ownedProducts));
            }
        });
    }

    /**
     * Only PURCHASED purchases go further; pending ones are dropped here. Unacknowledged ones go
     * to acknowledgePurchase, which verifies and reports on its own, so the return keeps them from
     * being reported twice.
     */
    private void handlePurchase(Activity activity, Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(activity, purchase);
            return;
        }

        // Already acknowledged purchases are still verified before being reported.
        if (!verifyPurchaseSignature(activity, purchase)) {
            return;
        }

        List<OwnedProduct> ownedProducts= new ArrayList<>();
        for (String productId : purchase.getSkus()) {
            ownedProducts.add(new OwnedProduct(productId, purchase.getOrderId()));
        }

        activity.runOnUiThread(() -> listener.onProductPurchased(ownedProducts));
    }

    /**
     * Does nothing, with no callback, while the client isn't ready. Otherwise it queries in-app
     * purchases, then SKU details for allProductIds, and calls ownedProductsListener once on the
     * UI thread, passing null buyable products if either query fails.
     */
    @Override
    public void loadOwnedPurchases(Activity activity, List<String> allProductIds, OwnedProductsListener ownedProductsListener) {
        if (!billingClient.isReady()) {
            return;
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                List<OwnedProduct> ownedProducts   = new ArrayList<>();
                // Holds SKU ids only, since a pending purchase has nothing to report yet.
                List<String>       pendingProducts = new ArrayList<>();

                if (!ckeckBillingResult(activity, billingResult)) {
                    activity.runOnUiThread(() -> ownedProductsListener.onOwnedProducts(ownedProducts, pendingProducts, null));
                    return;
                }

                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        pendingProducts.addAll(purchase.getSkus());

                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            // Left out of ownedProducts here; if the acknowledgement succeeds, the
                            // items reach the BillingListener through onProductPurchased instead.
                            acknowledgePurchase(activity, purchase);

                        } else if (verifyPurchaseSignature(activity, purchase)) {
                            for (String productId : purchase.getSkus()) {
                                ownedProducts.add(new OwnedProduct(productId, purchase.getOrderId()));
                            }
                        }
                    }
                }

                // Called on the query callback's thread, not through runOnUiThread, before the
                // details lookup starts.
                listener.setPurchasesToSettings(activity, ownedProducts);

                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                // Details are asked for every id in allProductIds, owned or not, so
                // buyableProducts lists all the products the store returns.
                builder.setSkusList(allProductIds).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (!ckeckBillingResult(activity, billingResult)) {
                            activity.runOnUiThread(() -> ownedProductsListener.onOwnedProducts(ownedProducts, pendingProducts, null));
                            return;
                        }

                        List<BuyableProduct> buyableProducts = new ArrayList<>();

                        for (SkuDetails skuDetails : skuDetailsList) {
                            buyableProducts.add(new BuyableProduct(skuDetails.getSku(),
                                    skuDetails.getDescription(),
                                    skuDetails.getPrice()));
                        }

                        activity.runOnUiThread(() -> ownedProductsListener.onOwnedProducts(ownedProducts, pendingProducts, buyableProducts));
                    }
                });
            }
        });

    }

    /**
     * The result of the flow doesn't come back here but through the PurchasesUpdatedListener set
     * in the constructor.
     */
    @Override
    public void purchase(Activity activity, String product_id) {
        if (!billingClient.isReady()) {
            activity.runOnUiThread(() -> listener.onBillingError(getErrorMessage(activity, BillingResult.newBuilder().setResponseCode(ResponseCode.BILLING_CLIENT_NOT_READY).build())));
            return;
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> SKU_PRODUCT_ID_LIST = new ArrayList<>();
        SKU_PRODUCT_ID_LIST.add(product_id);
        builder.setSkusList(SKU_PRODUCT_ID_LIST).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (!ckeckBillingResult(activity, billingResult)) {
                    return;
                }

                // A flow is launched for each returned detail; an id the store doesn't return
                // yields no flow and no error.
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        // Only the immediate launch result is checked; a non-OK value is reported
                        // as an error.
                        ckeckBillingResult(activity, billingClient.launchBillingFlow(activity, billingFlowParams));
                    }
                }
            }
        });
    }

    /**
     * Returns true only for OK; any other code is sent as a message to onBillingError on the UI
     * thread, so callers simply return on false.
     */
    private boolean ckeckBillingResult(Activity activity, BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.runOnUiThread(() -> listener.onBillingError(getErrorMessage(activity, billingResult)));
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null or OK result. A non-empty debug message from the result takes
     * precedence, so the switch below is reached only when that message is empty; then, for
     * example, SERVICE_TIMEOUT gives "Service timeout.".
     */
    private static String getErrorMessage(Context context, BillingResult billingResult) {
        if (billingResult == null || billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return null;
        }

        if (!billingResult.getDebugMessage().isEmpty()) {
            return billingResult.getDebugMessage();
        }

        switch (billingResult.getResponseCode()) {
            case ResponseCode.BILLING_CLIENT_NOT_READY:
                return "Billing client was not yet initialized.";

            case ResponseCode.INVALID_SIGNATURE:
                return "Invalid signature.";

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "Service timeout.";

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Feature not supported.";

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Service disconnected.";

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User canceled.";

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service unavailable.";

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing unavailable.";

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Item unavailable.";

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error.";

            case BillingClient.BillingResponseCode.ERROR:
                return "Error.";

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Item already owned.";

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Item not owned.";

            // Any code not listed above gets this generic text.
            default:
                return "Billing encountered an unknown error.";
        }

    }
}
