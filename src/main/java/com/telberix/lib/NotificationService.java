/*
 * Listens to status-bar notifications and turns navigation notifications into NavigationInfo,
 * which it passes to the TelbeRix listener. Each posted notification goes through a
 * NotificationValuesParser chosen for its package. When the result has directions, it becomes the
 * shared static navigationInfo, and a one-second timer forwards the latest value through the
 * service's handler until a Google Maps notification is removed. On connect, the service registers
 * a command receiver, broadcasts its created state and replays the notifications already showing.
 */
package com.telberix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.LocaleList;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.telberix.lib.Firebase.AnalyticsManager;
import com.telberix.lib.Firebase.DatabaseManager;
import com.telberix.lib.Parsing.NavigationInfo;
import com.telberix.lib.Parsing.NotificationParser;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.Parsing.NotificationValuesParser;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends NotificationListenerService {
    /**
     * Latest parsed info that has directions; null before any arrives and again after a Google
     * Maps notification is removed.
     */
    public static NavigationInfo navigationInfo = null;
    public static boolean connected = false;
    /**
     * Duration taken from the first info of a navigation, used as the baseline passed to
     * setProgress; empty means no baseline yet.
     */
    public static String naviStartDuration = ""; // Needed for progress calculation

    private AppCommandReceiver mCommandReceiver ;

    /**
     * Bound to the thread that builds the service, which for services is the main thread, so timer
     * ticks post their work back to that thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mTimer = null;

    /**
     * Forwards every COMMAND broadcast to the listener, with the service as context.
     */
    class AppCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelbeRix.instance().getListener() != null)
                TelbeRix.instance().getListener().onCommandReceived(NotificationService.this, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("navigationwear", "Notification service created");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.d("navigationwear", "Notification service connected");

        try {
            mCommandReceiver = new AppCommandReceiver();

            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction(TelbeRix.ACTION_COMMAND);

            registerReceiver(mCommandReceiver, commandFilter);

            Intent stateIntent = new Intent(TelbeRix.ACTION_STATE);
            stateIntent.putExtra(TelbeRix.ACTION_STATE_NAME, TelbeRix.ACTION_STATE_VALUE_CREATED);
            // Lets other components know the listener is connected, through the state extra.
            sendBroadcast(stateIntent);

            NotificationService.connected = true;

            if (TelbeRix.instance().getListener() != null)
                TelbeRix.instance().getListener().onServiceConnected(this);

            // Get all existing notifications
            StatusBarNotification[] sbns = getActiveNotifications();
            // Replaying through onNotificationPosted picks up a navigation that was already
            // running before the listener connected.
            for (StatusBarNotification sbn: sbns) {
                onNotificationPosted(sbn);
            }

            AnalyticsManager.logMapsVersion(this);
        } catch (Exception ex) {
            Log.e("navigationwear", "Exception in notification service: " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            stopSendingTimer();

            if (TelbeRix.instance().getListener() != null)
                TelbeRix.instance().getListener().onServiceDestroyed(this);

            // unregisterReceiver throws if the receiver was never registered; the catch keeps
            // super.onDestroy reachable.
            unregisterReceiver(mCommandReceiver);
            NotificationService.connected = false;
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            if (sbn == null || sbn.getPackageName() == null)
                return;

            NavigationInfo currentNavigationInfo = getNavigationInfo(sbn);
            if (currentNavigationInfo != null && currentNavigationInfo.hasDirections()) {
                // A new navigation, or one without a baseline yet, takes the current duration as
                // its start.
                if (NotificationService.navigationInfo == null || naviStartDuration.isEmpty())
                    naviStartDuration = currentNavigationInfo.duration;

                NotificationService.navigationInfo = currentNavigationInfo;
                // When setProgress returns false, the current duration becomes the new baseline.
                if (!navigationInfo.setProgress(this, naviStartDuration))
                    naviStartDuration = currentNavigationInfo.duration;

                // Repeated calls keep the single running timer.
                startSendingTimer();
            }
        } catch (Exception ex) {
            Log.e("navigationwear", "Exception in notification service: " + ex.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            if (sbn == null || sbn.getPackageName() == null)
                return;

            // Only a removed Google Maps notification ends the navigation; removals from other
            // packages change nothing here.
            if (sbn.getPackageName().equals(TelbeRix.GOOGLE_MAPS_PACKAGE)) {
                DatabaseManager.logEnd();

                stopSendingTimer();

                navigationInfo = null;
                naviStartDuration = "";

                if (TelbeRix.instance().getListener() != null)
                    TelbeRix.instance().getListener().onNavigationInfoRemoved(this);
            }
        } catch (Exception ex) {
            Log.e("navigationwear", "Exception in notification service: " + ex.getMessage());
        }
    }

    private NavigationInfo getNavigationInfo(StatusBarNotification sbn) {
        // Uses the first language of the system locale list; a null parser ends the lookup before
        // the notification is parsed.
        NotificationValuesParser valuesParser = NotificationValuesParser.build(sbn.getPackageName(), LocaleList.getDefault().get(0).getLanguage());
        if (valuesParser == null)
            return null;

        NotificationValues notificationValues = NotificationParser.parse(this, sbn);
        return valuesParser.parse(this, notificationValues);
    }

    private void startSendingTimer() {
        if (mTimer != null)
            return;

        mTimer = new Timer();
        // The timer first runs after 1000 ms and then every 1000 ms on the Timer's own thread;
        // each tick posts sendNavigationInfo to mHandler, so the listener is called on the
        // handler's thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendNavigationInfo();
                        } catch (Exception ex) {
                            Log.e("navigationwear", "Exception in notification service: " + ex.getMessage());
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopSendingTimer() {
        if (mTimer == null)
            return;

        // A cancelled Timer can't be scheduled again, so the field is cleared and
        // startSendingTimer creates a new one.
        mTimer.cancel();
        mTimer = null;
    }

    private void sendNavigationInfo() {
        // Each tick reads the static field again, so it sends the newest info and sends nothing
        // once the field is cleared.
        if (navigationInfo == null || !navigationInfo.hasDirections())
            return;

        printNavigationInfo(navigationInfo);

        if (TelbeRix.instance().getListener() != null)
            TelbeRix.instance().getListener().onNavigationInfo(this, navigationInfo);
    }

    private void printNavigationInfo(NavigationInfo info) {
        System.out.println("Navigation info -----------------");
        System.out.println("Navigation info signs: " + info.signs);
        System.out.println("Navigation info distance: " + info.distance);
        System.out.println("Navigation info duration: " + info.duration);
        System.out.println("Navigation info length: " + info.length);
        System.out.println("Navigation info eta: " + info.eta);
    }
}
