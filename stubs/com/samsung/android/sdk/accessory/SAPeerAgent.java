// Stand-in for the Samsung Accessory SDK's SAPeerAgent (not served by any registry here): a
// simulated watch. A test attaches one by model number, reads what it received, and lets it send
// a message to the live agents.
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    static final int DEVICE_NOT_CONNECTED = 1793;

    static final List<SAPeerAgent> attached = new ArrayList<>();
    private static int lastPeerId = 0;

    /** Every payload this watch received, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final String peerId;
    private final SAPeerAccessory accessory;

    private SAPeerAgent(String modelNumber) {
        peerId = "peer" + (++lastPeerId);
        accessory = new SAPeerAccessory(modelNumber);
    }

    public static SAPeerAgent attach(String modelNumber) {
        SAPeerAgent watch = new SAPeerAgent(modelNumber);
        attached.add(watch);
        return watch;
    }

    public static void detachAll() {
        attached.clear();
    }

    /** The watch app sends a message to every live agent's SAMessage. */
    public void sendToPhone(byte[] data) {
        for (SAAgentV2 agent : new ArrayList<>(SAAgentV2.liveAgents)) {
            if (agent.message != null) {
                agent.message.onReceive(this, data);
            }
        }
    }

    public String getPeerId() {
        return peerId;
    }

    public boolean isFeatureEnabled(int feature) {
        return feature == SA.FEATURE_MESSAGE;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }
}
