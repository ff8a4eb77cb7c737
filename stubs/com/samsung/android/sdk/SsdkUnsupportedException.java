// Stand-in for the Samsung Accessory SDK's SsdkUnsupportedException (not served by any registry
// here): the error that SA.initialize throws on a phone without the accessory framework.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
