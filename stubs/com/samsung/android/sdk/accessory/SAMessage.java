// Stand-in for the Samsung Accessory SDK's SAMessage (not served by any registry here): message
// delivery between a phone side agent and the simulated watches.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SAMessage {
    private static int lastId = 0;

    protected SAMessage(SAAgentV2 agent) {
        agent.message = this;
    }

    /** Delivers the bytes to the watch and returns the new message's id. */
    public int send(SAPeerAgent peerAgent, byte[] data) throws IOException {
        if (!SAPeerAgent.attached.contains(peerAgent)) {
            throw new IOException("Peer agent " + peerAgent.getPeerId() + " is not attached");
        }
        int id = ++lastId;
        peerAgent.received.add(data.clone());
        onSent(peerAgent, id);
        return id;
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] message);
}
