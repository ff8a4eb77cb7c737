/*
 * Forwards navigation updates to a watch through an accessory SDK agent (SAAgentV2) and manages
 * that agent's lifetime. bindWatch only requests the agent. The callback stores it in
 * mConsumerService and starts peer discovery, and until then isBound is false and every send is
 * skipped. onNavigationInfo chooses between binding, sending and unbinding from the flags in
 * Settings.wcm.samsungState. Each send is one packet of settings bytes, then direction bytes, then
 * bitmap bytes, and SDK exceptions are caught and logged, never rethrown.
 */
package com.bridalia.app;

import android.content.Context;
import android.util.Log;

import com.telberix.lib.Parsing.NavigationInfo;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.nio.ByteBuffer;

public class SapServiceManager {
    /**
     * Non-null only after onAgentAvailable has stored an agent and before unbindWatch clears it;
     * isBound reads nothing else.
     */
    private ConsumerService mConsumerService = null;

    boolean isBound() {
        return mConsumerService != null;
    }

    void bindWatch(Context context, boolean timedOut) {
        // Without a watch manager and a plugin package installed, no agent request is made at all.
        if (!WatchConnectionManager.SamsungState.isTizenWatchManagerInstalled(context)) {
            return;
        }
        try {
            SAAgentV2.requestAgent(context, ConsumerService.class.getName(), mAgentCallback);
        } catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
        }
    }

    void unbindWatch(Context context) {
        try {
            if (mConsumerService != null) {
                // If releaseAgent throws, the next line is skipped and the exception is only
                // logged, so the field keeps the agent.
                mConsumerService.releaseAgent();
                mConsumerService = null;
            }
        } catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
        }
    }

    void sendToWatch(byte[] send) {
        try {
            if (mConsumerService != null) {
                mConsumerService.sendData(send);
            }
        } catch (Exception e) {
            Log.e("navigationwear", "Sap service manager: " + e.getMessage());
        }
    }

    void sendToWatch(Context context, NavigationInfo info) {
        // Packet layout is the settings block from Settings.getBytes (80 bytes), then the
        // direction bytes, then the bitmap drawn in the active theme's arrow colour. The buffer
        // capacity is the exact sum of the three lengths, so the puts cannot overflow it.
        byte[] settingsBytes = Settings.getBytes(context, info);

        byte[] directionBytes = info.getDirectionBytes(context, false);
        byte[] bitmapBytes = info.getBitmapBytes(context, Settings.getTheme(Settings.getActiveThemeId(context)).arrowColor);

        ByteBuffer buffer = ByteBuffer.allocate(bitmapBytes.length + directionBytes.length + settingsBytes.length);
        buffer.put(settingsBytes);
        buffer.put(directionBytes);
        buffer.put(bitmapBytes);

        sendToWatch(buffer.array());
    }

    void onNavigationInfo(Context context, NavigationInfo info) {
        // With A = watchAppIsAlive and D = watchAppDeadByBack there are four cases. Bound with D
        // true and A false unbinds, and bound otherwise sends. Unbound with D true and A false
        // does nothing, and unbound otherwise requests an agent. A new agent arrives
        // asynchronously, so only later updates can be sent.
        if (Settings.wcm.samsungState.watchAppIsAlive || !Settings.wcm.samsungState.watchAppDeadByBack || !isBound()) {
            if ((Settings.wcm.samsungState.watchAppDeadByBack && !Settings.wcm.samsungState.watchAppIsAlive) || isBound()) {
                if (isBound()) {
                    sendToWatch(context, info);
                }
            } else {
                bindWatch(context, true);
            }
        } else {
            unbindWatch(context);
        }
    }

    void onNavigationInfoRemoved(Context context) {
        // A new one-byte array holds a single zero byte. It is sent before unbinding because
        // sendToWatch needs the agent that unbindWatch releases.
        sendToWatch(new byte[1]);
        unbindWatch(context);
        // Clearing the flag lets the next onNavigationInfo request an agent again instead of
        // staying idle.
        Settings.wcm.samsungState.watchAppDeadByBack = false;
    }

    /**
     * Receives the agent asked for in bindWatch. A failed cast is caught with the other
     * exceptions, and onError only logs, so mConsumerService stays null and sends remain skipped.
     */
    private SAAgentV2.RequestAgentCallback mAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            try {
                mConsumerService = (ConsumerService) agent;
                if (mConsumerService != null) {
                    mConsumerService.findPeers();
                }
            } catch (Exception e) {
                Log.e("navigationwear", "Sap service manager: " + e.getMessage());
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e("navigationwear", "Sap service manager: " + errorCode + ". ErrorMsg: " + message);
        }
    };
}
