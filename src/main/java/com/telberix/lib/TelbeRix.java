/*
 * Holds the one app-wide Listener through which NotificationService reports navigation info,
 * service lifecycle events and incoming commands. It also defines the package and broadcast-action
 * names the service uses.
 */
package com.telberix.lib;

import android.content.Context;
import android.content.Intent;

import com.telberix.lib.Parsing.NavigationInfo;

public class TelbeRix {
    public interface Listener {
        void onServiceConnected(Context context);
        void onNavigationInfo(Context context, NavigationInfo info);
        void onNavigationInfoRemoved(Context context);
        void onServiceDestroyed(Context context);
        void onParsingSuccess(Context context);
        void onCommandReceived(Context context, Intent intent);
    }

    /**
     * Package names that identify the navigation apps' notifications.
     */
    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    public static final String OSMAND_PACKAGE = "net.osmand";
    public static final String OSMAND_PLUS_PACKAGE = "net.osmand.plus";

    public static final String ACTION_COMMAND = "com.telberix.lib.COMMAND";

    public static final String ACTION_STATE = "com.telberix.lib.STATE";

    /**
     * Extra key and value put on the ACTION_STATE broadcast once the notification listener
     * connects.
     */
    public static final String ACTION_STATE_NAME = "state";
    public static final String ACTION_STATE_VALUE_CREATED = "notification_service_created";


    private static TelbeRix mInstance = null;

    /**
     * Null until setListener is called; each caller in NotificationService checks it for null
     * first.
     */
    private Listener mListener = null;

    private TelbeRix() {

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static TelbeRix instance() {
        if (mInstance == null)
            mInstance = new TelbeRix();

        return mInstance;
    }
}
