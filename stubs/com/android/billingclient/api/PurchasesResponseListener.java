// Stand-in for Play Billing Library 4's PurchasesResponseListener (the library is not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
