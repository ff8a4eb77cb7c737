// Stand-in for Play Billing Library 4's AcknowledgePurchaseResponseListener (the library is not served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
