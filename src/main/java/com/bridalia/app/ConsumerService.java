/*
 * Links the phone to a Samsung watch through the Accessory SDK and keeps a list of reachable peers
 * that support messaging. It sends byte payloads to each of those peers. A peer search started by
 * findPeers() completes in onFindPeerAgentsResponse, which rebuilds the peer list. It then writes
 * watch and app flags and watch names into the shared Settings.wcm.samsungState and calls
 * onStateUpdated. Incoming "alive", "dead" and "back" messages update the liveness flags in that
 * same shared state.
 */
package com.bridalia.app;

import android.content.Context;
import android.util.Log;

import com.telberix.lib.NotificationService;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// codebeat:disable[ARTY,TOT]
public class ConsumerService extends SAAgentV2 {
    private Context mContext = null;
    private SAMessage mMessage = null;
    private List<SAPeerAgent> mSAPeerAgents = new ArrayList<SAPeerAgent>();

    /**
     * Starts true, so if SA initialization throws a general exception, peers are filtered only by
     * their own feature check.
     */
    private boolean mSAMessageFeatureEnabled = true;

    public ConsumerService(Context context) {
        super("BridaLia", context);
        mContext = context;

        // Check if the SA_MESSAGE features are enabled in the SAP Host
        SA apiSa = new SA();
        try {
            apiSa.initialize(mContext);
            mSAMessageFeatureEnabled = apiSa.isFeatureEnabled(2);
        } catch (SsdkUnsupportedException e) {
            // For error type 4 the helper returns false and construction goes on; otherwise the
            // constructor returns here, mMessage stays null, and sendData returns -1 even when
            // peers are known.
            if (processUnsupportedException(e)) {
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        mMessage = new SAMessage(this) {
            @Override
            protected void onSent(SAPeerAgent peerAgent, int id) {
                Log.d(ConsumerService.this.mContext.getPackageName(), "onSent(), id: " + id + ", ToAgent: " + peerAgent.getPeerId());
                // Usage is counted once per acknowledged send, so one sendData call reaching two
                // peers adds two usages.
                Settings.addUsage(ConsumerService.this.mContext);
            }

            @Override
            protected void onError(SAPeerAgent peerAgent, int id, int errorCode) {
                Log.d(ConsumerService.this.mContext.getPackageName(), "onError(), id: " + id + ", ToAgent: " + peerAgent.getPeerId() + ", errorCode: " + errorCode);
                String reason = null;
                switch (errorCode) {
                    case 1793:
                        reason = " FAILURE[ " + errorCode + " ] : PEER_AGENT_UNREACHABLE ";
                        break;
                    case 1794:
                        reason = " FAILURE[ " + errorCode + " ] : PEER_AGENT_NO_RESPONSE ";
                        break;
                    case 1795:
                        reason = " FAILURE[ " + errorCode + " ] : ERROR_PEER_AGENT_NOT_SUPPORTED ";
                        break;
                    case 1796:
                        reason = " FAILURE[ " + errorCode + " ] : ERROR_PEER_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1797:
                        reason = " FAILURE[ " + errorCode + " ] : ERROR_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1798:
                        reason = " FAILURE[ " + errorCode + " ] : UNKNOWN ";
                        break;
                }
                Log.i("navigationwear", "NAK Received: " + id + reason);
            }

            @Override
            protected void onReceive(SAPeerAgent peerAgent, byte[] message) {
                String strMessage = new String(message);
                if (strMessage.equals("alive")){
                    Settings.wcm.samsungState.watchAppIsAlive = true;
                }
                else if (strMessage.equals("dead")){
                    Settings.wcm.samsungState.watchAppIsAlive = false;
                }
                else if (strMessage.equals("back")){
                    Settings.wcm.samsungState.watchAppIsAlive = false;
                    // Only when navigation info is present is the closed app also flagged as left
                    // through "back".
                    if (NotificationService.navigationInfo != null)
                        Settings.wcm.samsungState.watchAppDeadByBack = true;
                }
                else{
                    Log.i("navigationwear","Umknown message: " + strMessage);
                }


            }
        };
    }


    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        if ((result == 0) && (peerAgents != null)) {
            Log.i("navigationwear","PEERAGENT_FOUND");
            // Clearing only happens for a non-empty array, so an empty successful result keeps the
            // previous peers, and setState derives watchFound from them.
            if(peerAgents.length>0){
                mSAPeerAgents.clear();
            }
            for(SAPeerAgent peerAgent:peerAgents) {
                if (mSAMessageFeatureEnabled && peerAgent != null) {
                    // A peer is kept only when both the host check in the constructor and the peer
                    // itself report feature 2 enabled.
                    if (peerAgent.isFeatureEnabled(2)) {
                        mSAPeerAgents.add(peerAgent);
                    }
                }
            }

            // watchFound is true when at least one peer was kept, and appFound is true on this
            // branch.
            setState(!mSAPeerAgents.isEmpty(), true);
        }
        else if(result == 1793){
            Log.i("navigationwear","FINDPEER_DEVICE_NOT_CONNECTED");
            mSAPeerAgents.clear();
            setState(false, false);
        }
        else if(result == 1794){
            Log.i("navigationwear","FINDPEER_SERVICE_NOT_FOUND");
            mSAPeerAgents.clear();
            // The watch is reported present but without the app.
            setState(true, false);
        }
        else{
            // No setState call here, so the shared flags and names keep their previous values even
            // though the list is now empty.
            Log.i("navigationwear","No peers have been found!");
            mSAPeerAgents.clear();
        }

    }

    private void setState(boolean watchFound, boolean appFound) {
        // Names are rebuilt from scratch to match mSAPeerAgents one to one; for example, kept
        // peers with product ids SM-R800 and SM-R500 give "Samsung Galaxy Watch" and "Samsung
        // Galaxy Watch Active".
        Settings.wcm.samsungState.watchNames.clear();
        if (!mSAPeerAgents.isEmpty()) {
            for(SAPeerAgent mSAPeerAgent: mSAPeerAgents){
                Settings.wcm.samsungState.watchNames.add(getNameFromModelNumber(mSAPeerAgent.getAccessory().getProductId()));
            }
        }
        Settings.wcm.samsungState.watchFound = watchFound;
        Settings.wcm.samsungState.appFound = appFound;

        // Listeners are notified only after both flags and names are written, so they see a
        // consistent state.
        Settings.wcm.onStateUpdated(mContext);

    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        // Every peer change starts a new search, and its result arrives later in
        // onFindPeerAgentsResponse.
        findPeers();
        if (peerAgents != null) {
            if (result == 1) {
                Log.i("navigationwear","PEER_AGENT_AVAILABLE");
            } else {
                Log.i("navigationwear","PEER_AGENT_UNAVAILABLE");
            }
        }
    }


    public void findPeers() {
        try {
            findPeerAgents();
        }catch(Exception e){
            // Failures are only logged; the peer list and shared state stay as they were.
            Log.d(mContext.getPackageName(), "Error in method findPeers!");
        }
    }

    /**
     * Returns the id of the send to the last peer. It returns -1 when no peers are known (a search
     * is started instead), when mMessage is null, or when any send throws; after a throw, earlier
     * peers may already have received the data.
     */
    public int sendData(byte[] data) {
        if (mSAPeerAgents.isEmpty()) {
            findPeers();
        } else {
            if (mMessage != null) {
                int id = -1;
                try {
                      for(SAPeerAgent peerAgent:mSAPeerAgents){
                          id = mMessage.send(peerAgent, data);
                      }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.i("navigationwear",e.getMessage());
                    return -1;
                }
                return id;
            }
        }
        return -1;
    }


    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        // Before logging, the shared state is reset to no watch and no app.
        setState(false, false);
        e.printStackTrace();
        int errType = e.getType();
        // Types 0 and 1 return true with nothing logged; types 2 and 3 log and return true; type 4
        // logs and returns false; any other type returns true.
        if ( errType == 0
                || errType == 1 ) {
            }
        else if ( errType == 2 ) {
            Log.e(mContext.getPackageName(), "You need to install Samsung Accessory SDK to use this application.");
        } else if ( errType == 3 ) {
            Log.e(mContext.getPackageName(), "You need to update Samsung Accessory SDK to use this application.");
        } else if ( errType == 4 ) {
            Log.e(mContext.getPackageName(), "We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }

    private String getNameFromModelNumber(String modelNumber){
        // Unmatched product ids fall back to this, giving "Samsung Watch".
        String modelName = "Watch";
        switch (modelNumber){
            case "SM-R800":
            case "SM-R805":
            case "SM-R810":
            case "SM-R815": modelName = "Galaxy Watch"; break;
            case "SM-R820":
            case "SM-R825":
            case "SM-R830":
            case "SM-R835": modelName = "Galaxy Watch Active 2"; break;
            case "SM-R500": modelName = "Galaxy Watch Active";break;
            case "SM-840":
            case "SM-845F":
            case "SM-R850":
            case "SM-R845U":
            case "SM-R855F":
            case "SM-R855U": modelName = "Galaxy Watch 3";break;


        }
        return "Samsung " + modelName;
    }
}
// codebeat:enable[ARTY,TOT]
