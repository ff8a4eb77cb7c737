package com.bridalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.telberix.lib.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does (the application from the manifest, the
 * launcher activity, the notification listener connecting) and prints the screen's status.
 * Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + context.getClass().getName());
        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
    }
}
