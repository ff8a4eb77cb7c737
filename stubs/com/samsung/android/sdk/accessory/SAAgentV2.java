// Stand-in for the Samsung Accessory SDK's SAAgentV2 (not served by any registry here): a phone
// side agent of the simulated accessory framework. Requested agents stay live until released, and
// the attached watches (SAPeerAgent.attach) talk to the live agents.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class SAAgentV2 {
    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);
        void onError(int errorCode, String message);
    }

    /** Error code handed to onError when the named agent cannot be created. */
    private static final int ERROR_AGENT_CREATION = 1;

    static final List<SAAgentV2> liveAgents = new ArrayList<>();

    SAMessage message;

    protected SAAgentV2(String name, Context context) {
    }

    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        SAAgentV2 agent;
        try {
            agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            callback.onError(ERROR_AGENT_CREATION, e.toString());
            return;
        }
        liveAgents.add(agent);
        callback.onAgentAvailable(agent);
    }

    public void releaseAgent() {
        liveAgents.remove(this);
    }

    /** Answers with the attached watches and 0, or with 1793 (device not connected) when none is. */
    protected void findPeerAgents() {
        if (SAPeerAgent.attached.isEmpty()) {
            onFindPeerAgentsResponse(null, SAPeerAgent.DEVICE_NOT_CONNECTED);
        } else {
            onFindPeerAgentsResponse(SAPeerAgent.attached.toArray(new SAPeerAgent[0]), 0);
        }
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }
}
