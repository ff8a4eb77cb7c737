// Stand-in for the Samsung Accessory SDK's SA (not served by any registry here): the phone's
// accessory framework is simulated in this folder, so it always initializes and offers messaging.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** Feature 2 is message delivery, the one feature that the simulated framework offers. */
    static final int FEATURE_MESSAGE = 2;

    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int feature) {
        return feature == FEATURE_MESSAGE;
    }
}
