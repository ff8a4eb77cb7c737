/*
 * Connects TelbeRix navigation events to the watch link and periodically locks what non-premium
 * users see. Creating an instance builds its own SapServiceManager and registers a listener on the
 * TelbeRix singleton. That listener routes its calls through the static Settings.wcm rather than
 * the instance that registered it. Navigation updates pass through doBagging, whose static tick
 * counter swaps in a lock screen on a fixed cycle, while premium users get the untouched info.
 * samsungState holds the flags that SapServiceManager reads to choose between binding, sending and
 * unbinding.
 */
package com.bridalia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telberix.lib.TelbeRix;
import com.telberix.lib.Parsing.NavigationInfo;

import java.util.ArrayList;
import java.util.List;

public class WatchConnectionManager {
    /**
     * These limits count updates, not seconds: after 59 plain updates, the next BAGGING_TIME + 1
     * updates are replaced (see doBagging).
     */
    private static final int MAX_NON_BAGGING_TICKS = 1 * 60;
    private static final int BAGGING_TIME = 10;

    public enum WatchType {
        Samsung,
    }

    public static class SamsungState {
        public List<String> watchNames = new ArrayList<>();

        public boolean watchFound = true;
        public boolean appFound = true;

        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;

        /**
         * True only when one of the two manager packages and one of the five plugin packages are
         * installed and enabled; otherwise SapServiceManager.bindWatch makes no request.
         */
        public static boolean isTizenWatchManagerInstalled(Context context) {
            // App installed
            return (Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE) || Settings.isAppInstalled(context, Settings.SAMSUNG_APP_PACKAGE2)) &&
                // Plugin installed
                (
                    Settings.isAppInstalled(context, Settings.SAMSUNG_ACTIVE2_PLUGIN_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH_PLUGIN_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_WATCH3_PLUGIN_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_GEARS_PLUGIN_PACKAGE) ||
                    Settings.isAppInstalled(context, Settings.SAMSUNG_ACTIVE_PLUGIN_PACKAGE)
                );
        }
    }
    public SamsungState samsungState = new SamsungState();
    private final SapServiceManager samsung;

    /**
     * Static, so the count is shared by all instances for the life of the process; doBagging is
     * the only writer.
     */
    private static int nonBaggingTicks;
    /**
     * Drawn once on first use and then reused for every locked update.
     */
    private static Bitmap lockBitmap;


    public List<WatchType> getInstalledWatchManagers(Context context) {
        ArrayList<WatchType> res = new ArrayList<>();

        // Tizen
        if (SamsungState.isTizenWatchManagerInstalled(context)) {
            res.add(WatchType.Samsung);
        }

        return res;
    }

    public List<String> getConnectedWatchNames() {
        ArrayList<String> res = new ArrayList<>();

        // Copies the names from the shared Settings.wcm state, not this instance's samsungState,
        // into a new list that the caller may change.
        res.addAll(Settings.wcm.samsungState.watchNames);

        return res;
    }

    void onStateUpdated(Context context) {
        // Broadcast carrying the extra "updated"; onServiceConnected sends it after handling the
        // one-shot launch flag.
        Intent intent = new Intent(TelbeRix.ACTION_STATE);
        intent.putExtra(TelbeRix.ACTION_STATE_NAME, "updated");
        context.sendBroadcast(intent);
    }

    {
        samsung = new SapServiceManager();

        TelbeRix.instance().setListener(new TelbeRix.Listener() {
            @Override
            public void onServiceConnected(Context context) {
                if (Settings.getLaunchedNotificationSettings(context)) {
                    Settings.setLaunchedNotificationSettings(context, false);

                    Intent i = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an
                    // activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }

                onStateUpdated(context);
            }

            @Override
            public void onParsingSuccess(Context context) {
                Settings.setShowGoogleNotifications(context, false);
                Settings.setWasGoogleNotificationParsed(context, true);
            }

            @Override
            public void onServiceDestroyed(Context context) {
                Settings.wcm.unbindWatch(context);
            }

            @Override
            public void onNavigationInfoRemoved(Context context) {
                // Skipped when the package in NAVIGATION_WEAR_PACKAGE is installed and enabled, so
                // removals and updates are filtered alike.
                if (Settings.isAppInstalled(context, Settings.NAVIGATION_WEAR_PACKAGE))
                    return;
                Settings.wcm.onNavigationInfoRemoved(context);
            }

            @Override
            public void onNavigationInfo(Context context, NavigationInfo info) {
                if (Settings.isAppInstalled(context, Settings.NAVIGATION_WEAR_PACKAGE))
                    return;
                Settings.wcm.onNavigationInfo(context, info);
            }

            @Override
            public void onCommandReceived(Context context, Intent intent) {
                try {
                    String command = intent.getStringExtra("command");
                    if (command != null) {
                        // Only the "bind" command is handled; a missing extra or any other text is
                        // ignored.
                        if (command.equals("bind")) {
                            Settings.wcm.bindWatch(context, false);
                        }
                    }
                } catch (Exception e) {
                    Log.e("navigationwear", "Exception in notification service: " + e.getMessage());
                }
            }
        });
    }

    void bindWatch(Context context, boolean timedOut) {
        samsung.bindWatch(context, timedOut);
    }

    void unbindWatch(Context context) {
        samsung.unbindWatch(context);
    }

    void onNavigationInfo(Context context, NavigationInfo info) {
        // Bagging runs on every update, premium or not, so the counter keeps advancing, and for
        // premium users its result is discarded.
        NavigationInfo baggedInfo = doBagging(context, info);

        samsung.onNavigationInfo(context, Settings.isPremium(context) ? info : baggedInfo);
    }

    void onNavigationInfoRemoved(Context context) {
        samsung.onNavigationInfoRemoved(context);
    }

    private NavigationInfo doBagging(Context context, NavigationInfo info) {
        // Traced with the limits 60 and 10: updates 1 to 59 pass through unchanged. Update 60 gets
        // countdown 10, update 61 gets 9, and so on down to update 70 with 0, after which the
        // counter resets. So 11 of every 70 updates are locked.
        ++nonBaggingTicks;
        if (nonBaggingTicks >= MAX_NON_BAGGING_TICKS) {
            // Works on the object returned by getCopy, leaving the caller's info object unchanged
            // for the premium path in onNavigationInfo.
            info = info.getCopy();
            setBaggingMode(context, info, BAGGING_TIME - (nonBaggingTicks - MAX_NON_BAGGING_TICKS));
            if (nonBaggingTicks - MAX_NON_BAGGING_TICKS >= BAGGING_TIME) {
                nonBaggingTicks = 0;
            }
        }
        return info;
    }

    private Bitmap getLockBitmap(Context context) {
        if (lockBitmap == null) {
            lockBitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_lock, 200, 200);
        }
        return lockBitmap;
    }

    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height) {
        Drawable drawable = context.getDrawable(drawableId);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the vector is drawn at the requested size, 200 by
        // 200 for the lock image.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private void setBaggingMode(Context context, NavigationInfo info, int second) {
        // Replaces the arrow image with the lock, the sign text with the free_version string and
        // the distance with the countdown number.
        info.bitmap = getLockBitmap(context);
        info.signs = context.getResources().getString(R.string.free_version);
        info.distance = String.valueOf(second);
    }

}
