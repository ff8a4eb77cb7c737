/*
 * Looks up the installed Google Maps package through PackageManager and sends its version name to
 * Firebase Analytics as a user property; if Maps is not installed, only an error is logged and
 * nothing is sent.
 */
package com.telberix.lib.Firebase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telberix.lib.TelbeRix;

public class AnalyticsManager {

    /**
     * Records the installed Google Maps version as the user property "maps_version".
     */
    public static void logMapsVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(TelbeRix.GOOGLE_MAPS_PACKAGE, 0).versionName;
            FirebaseAnalytics.getInstance(context).setUserProperty("maps_version", version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("navigationwear", "AnalyticsManager: Google Maps is not installed");
        }
    }
}
