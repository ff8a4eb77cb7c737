// Stand-in for the Samsung Accessory SDK's peer accessory (not served by any registry here): the
// simulated watch's device, known by its model number.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
