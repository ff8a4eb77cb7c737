/*
 * Keeps the app's persisted options and turns them into the binary settings block sent to the
 * watch. Every option lives in one private SharedPreferences file named after the app's package;
 * it is read with a default when the key is absent and written with apply(). getBytes calls
 * getValues, which reads the display switches and the active theme through getActiveThemeId and
 * getTheme, and packs twenty ints into an 80-byte little-endian array. Premium state is the stored
 * set of owned product ids, and saving an empty set also clears the premium-only display options.
 * It also holds the shared WatchConnectionManager reached through Settings.wcm.
 */
package com.bridalia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.telberix.lib.Parsing.NavigationInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Settings {

    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    /**
     * Two watch-manager package names; isTizenWatchManagerInstalled needs either of them plus one
     * of the five plugin packages below.
     */
    public static final String SAMSUNG_APP_PACKAGE = "com.samsung.android.app.watchmanager";
    public static final String SAMSUNG_APP_PACKAGE2 = "com.samsung.android.app.watchmanager2";
    public static final String SAMSUNG_GEARS_PLUGIN_PACKAGE = "com.samsung.android.gearoplugin";
    public static final String SAMSUNG_WATCH_PLUGIN_PACKAGE = "com.samsung.android.geargplugin";
    public static final String SAMSUNG_WATCH3_PLUGIN_PACKAGE = "com.samsung.android.gearnplugin";
    public static final String SAMSUNG_ACTIVE_PLUGIN_PACKAGE = "com.samsung.android.gearpplugin";
    public static final String SAMSUNG_ACTIVE2_PLUGIN_PACKAGE = "com.samsung.android.gearrplugin";

    /**
     * When this package is installed and enabled, the TelbeRix listener in WatchConnectionManager
     * drops navigation updates and removals instead of forwarding them.
     */
    public static final String NAVIGATION_WEAR_PACKAGE = "com.headupnav.navigationwear";

    /**
     * Key of the rotate option, and one of the keys that resetPremiumSettings removes.
     */
    private static final String ROTATE_DISPLAY = "rotate_diplay";

    /**
     * Returns the package's enabled flag, so an installed but disabled package counts as absent.
     * Any exception from the package manager, such as a name that is not found, yields false.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(uri, 0);
            return applicationInfo.enabled;
        } catch (Exception e) {
            // Not installed
        }
        return false;
    }

    private static final String USAGE_COUNTER = "usage_counter";
    /**
     * Reads the current count through getUsage and stores that value plus one, so the first call
     * on a fresh install stores 1.
     */
    static void addUsage(Context context) {
        int usage = getUsage(context);
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(USAGE_COUNTER, usage + 1);
        editor.apply();
    }

    static int getUsage(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getInt(USAGE_COUNTER, 0);
    }

    /**
     * True once the counter exceeds 3, which means from the fourth addUsage call on; a fresh
     * install reads 0 and returns false.
     */
    static boolean askForRating(Context context) {
        return getUsage(context) > 3;
    }

    private static final String GOOGLE_NOTIFICATIONS = "google_notifications";
    static boolean showGoogleNotifications(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(GOOGLE_NOTIFICATIONS, false);
    }

    /**
     * Also set to false by the listener's onParsingSuccess once a notification has been parsed.
     */
    public static void setShowGoogleNotifications(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GOOGLE_NOTIFICATIONS, b);
        editor.apply();
    }

    private static final String GOOGLE_NOTIFICATION_PARSED = "google_notification_parsed";
    /**
     * Set to true by the TelbeRix listener's onParsingSuccess; reads false until then.
     */
    static boolean wasGoogleNotificationParsed(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(GOOGLE_NOTIFICATION_PARSED, false);
    }

    public static void setWasGoogleNotificationParsed(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GOOGLE_NOTIFICATION_PARSED, b);
        editor.apply();
    }

    private static final String LAUNCHED_NOTIFICATION_SETTINGS = "launched_notification_settings";
    /**
     * One-shot flag: the listener's onServiceConnected checks it, resets it to false and then
     * opens MainActivity.
     */
    static void setLaunchedNotificationSettings(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(LAUNCHED_NOTIFICATION_SETTINGS, b);
        editor.apply();
    }

    static boolean getLaunchedNotificationSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(LAUNCHED_NOTIFICATION_SETTINGS, false);
    }

    /**
     * Shared instance; constructing it registers the TelbeRix listener, so this happens
     * when Settings is first initialized.
     */
    public static WatchConnectionManager wcm = new WatchConnectionManager();

    private static final String SETTING_THEME = "setting_theme";
    /**
     * Stores the id without a range check; getTheme's default case covers ids it does not list.
     */
    static void setTheme(Context context, int t) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SETTING_THEME, t);
        editor.apply();
    }

    /**
     * Defaults to 1 when no theme was saved, and getTheme maps 1 to a listed theme rather than to
     * its default case.
     */
    public static int getActiveThemeId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getInt(SETTING_THEME, 1);
    }

    private static final String SETTING_PREMIUM = "setting_premium";
    /**
     * An empty set first removes the premium-only keys so their getters fall back to false, and
     * the set is stored either way. For example, {"theme3"} makes isPremium true, while {} makes
     * it false and clears ETA, departures, duration, length and rotate.
     */
    public static void setPremium(Context context, Set<String> products) {
        if (products.isEmpty()) {
            resetPremiumSettings(context);
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(SETTING_PREMIUM, products);
        editor.apply();
    }

    public static boolean isPremium(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing key reads as an empty set, so no stored purchases means not premium.
        Set<String> strings = sharedPref.getStringSet(SETTING_PREMIUM, Collections.<String>emptySet());
        return !(strings.isEmpty());
    }

    /**
     * SHOW_CURRENT_TIME is not among the removed keys, so that option survives losing premium.
     */
    private static void resetPremiumSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(SHOW_ETA);
        editor.remove(SHOW_DEPARTURES);
        editor.remove(SHOW_DURATION);
        editor.remove(SHOW_LENGTH);
        editor.remove(ROTATE_DISPLAY);
        editor.apply();
    }

    private static final String SHOW_CURRENT_TIME = "show_current_time";
    public static void setShowCurrentTime(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_CURRENT_TIME, b);
        editor.apply();
    }

    public static boolean getShowCurrentTime(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Unlike the other display switches, this one defaults to true.
        return sharedPref.getBoolean(SHOW_CURRENT_TIME, true);
    }

    private static final String SHOW_ETA = "show_eta";
    public static void setShowEta(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_ETA, b);
        editor.apply();
    }

    public static boolean getShowEta(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SHOW_ETA, false);
    }

    private static final String SHOW_DEPARTURES = "show_departures";
    public static void setShowDepartures(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_DEPARTURES, b);
        editor.apply();
    }

    public static boolean getShowDepartures(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SHOW_DEPARTURES, false);
    }

    private static final String SHOW_DURATION = "show_duration";
    public static void setShowDuration(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_DURATION, b);
        editor.apply();
    }

    public static boolean getShowDuration(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SHOW_DURATION, false);
    }

    private static final String SHOW_LENGTH = "show_length";
    public static void setShowLength(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_LENGTH, b);
        editor.apply();
    }

    public static boolean getShowLength(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SHOW_LENGTH, false);
    }

    public static void setRotateDisplay(Context context, boolean b) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(ROTATE_DISPLAY, b);
        editor.apply();
    }

    public static boolean getRotateDisplay(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ROTATE_DISPLAY, false);
    }

    /**
     * Each value is byte-reversed before putInt, so even though ByteBuffer writes big-endian,
     * every int ends up little-endian; the value 1 becomes 01 00 00 00. With the twenty values
     * from getValues, the array is 80 bytes long.
     */
    public static byte[] getBytes(Context context, NavigationInfo info) {
        List<Integer> values = getValues(context, info);
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE/8 * values.size());

        for (Integer value : values) {
            buffer.putInt(Integer.reverseBytes(value));
        }
        return buffer.array();
    }

    /**
     * Three colour ints for one theme. arrowColor is passed to the bitmap rendering in
     * SapServiceManager, and the label text and background colours are packed into the settings
     * block by getValues.
     */
    public static class Theme {
        public int arrowColor;
        public int labelColor;
        public int labelBackgroundColor;
        Theme(int arrowColor, int labelColor, int labelBackgroundColor) {
            this.arrowColor = arrowColor;
            this.labelColor = labelColor;
            this.labelBackgroundColor = labelBackgroundColor;
        }
    }

    /**
     * Maps a theme id to its colours. 0 and any id outside 1 to 21 fall to the default case, so an
     * unknown stored id still yields a Theme instead of null.
     */
    public static Theme getTheme(int theme) {
        switch (theme) {
            case 1:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 2:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0xD1000000);
            case 3:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x806E5712);
            case 4:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0xBE552802);
            case 5:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x3C003863);
            case 6:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0xBA003863);
            case 7:
                return new Theme(0xFFFFFEFF, 0xFF000000, 0x00000000);
            case 8:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0xD1000000);
            case 9:
                return new Theme(0xFF000000, 0xFFFFFEFF, 0xD1000000);
            case 10:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 11:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x8A000000);
            case 12:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 13:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 14:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 15:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 16:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x8A000000);
            case 17:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x8A000000);
            case 18:
                return new Theme(0xFF000000, 0xFF000000, 0xfff4f4f1);
            case 19:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x8A000000);
            case 20:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0xFF221D1D);
            case 21:
                return new Theme(0xFFFFFEFF, 0xFFFFFEFF, 0x00000000);
            case 0:
            default:
                return new Theme(0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000);
        }
    }

    public static List<Integer> getValues(Context context, NavigationInfo info) {
        Theme theme = getTheme(Settings.getActiveThemeId(context));
        // Position is all that identifies each entry in the bytes built by getBytes, so reordering
        // shifts the meaning of later fields. Index 3 shows duration for non-transit routes and
        // departures for public transport. Index 6 and the last eight entries hold colours with
        // the top byte moved to the bottom, so 0xD1000000 becomes 0x000000D1 and 0xFFFFFEFF
        // becomes 0xFFFEFFFF. Index 7 holds the theme id shifted left by two with bit 0 set, so
        // theme 3 gives 1 | 12 = 13.
        Integer values[] = {
            1,
            getShowCurrentTime(context) ? 1 : 0,
            getShowEta(context) ? 1 : 0,
            (getShowDuration(context) && !info.isPublicTransport) || (getShowDepartures(context) && info.isPublicTransport) ? 1 : 0,
            getShowLength(context) ? 1 : 0,
            1,
            (theme.labelBackgroundColor << 8) | ((theme.labelBackgroundColor >> 24) & 0xff),
            1 | (getActiveThemeId(context) << 2),
            1,
            1,
            1,
            getRotateDisplay(context) ? 1 : 0,
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff),
            (theme.labelColor << 8) | ((theme.labelColor >> 24) & 0xff)
        };
        // Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
        // entries.
        return Arrays.asList(values);
    }
}
