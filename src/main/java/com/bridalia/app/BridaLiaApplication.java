package com.bridalia.app;

import android.app.Application;

public class BridaLiaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Settings.wcm's creation registers the TelbeRix listener that the notification service
        // reports to, so it must be up before the service connects.
        WatchConnectionManager watchConnectionManager = Settings.wcm;
    }
}
