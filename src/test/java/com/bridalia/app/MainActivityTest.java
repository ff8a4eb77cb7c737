/*
 * Drives MainActivity under Robolectric with a NotificationService controller. It checks that the
 * screen follows stored settings, state broadcasts, notification access, premium state, themes,
 * the watch connection and usage counts. setUp resets state that outlives a single test: the watch
 * state, NotificationService.connected and the billing lists. tearDown destroys the service each
 * test created. The helpers open the screen, send TelbeRix.ACTION_STATE so the resumed activity
 * refreshes, and read the status text and view visibilities.
 */
package com.bridalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.telberix.lib.NotificationService;
import com.telberix.lib.Parsing.Maps.ParserMaps;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.TelbeRix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application context;
    private MainActivity activity;
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        WatchTest.resetWatch(context);
        // A static flag; if an earlier test left it true, the access button would already be
        // hidden.
        NotificationService.connected = false;
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        // Only created; tests call onListenerConnected themselves when they need access granted.
        service = Robolectric.buildService(NotificationService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * setup runs create, start and resume so the state receiver is registered; idle lets queued
     * work finish.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen refreshes only through its receiver, so tests change state first and then call
     * this.
     */
    private void stateUpdated() {
        context.sendBroadcast(new Intent(TelbeRix.ACTION_STATE));
        idle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void screenShowsStatusAndFollowsStateBroadcasts() {
        open();
        assertTrue(status().contains("Notification access: off"));
        assertTrue(status().contains("Free version"));

        // Adds a name straight to the shared watch state; the status shows it only after the
        // broadcast.
        Settings.wcm.samsungState.watchNames.add("Samsung Galaxy Watch");
        stateUpdated();
        assertTrue(status().contains("Watches: Samsung Galaxy Watch"));
    }

    @Test
    public void notificationAccessButtonOpensListenerSettingsAndComesBack() {
        open();
        activity.findViewById(R.id.notification_access).performClick();
        assertTrue(Settings.getLaunchedNotificationSettings(activity));
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(context).getNextStartedActivity().getAction());

        // Connecting the listener reopens MainActivity and clears the launched flag set by the
        // click.
        service.get().onListenerConnected();
        Intent reopened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertFalse(Settings.getLaunchedNotificationSettings(activity));
        idle();
        assertEquals(View.GONE, visibility(R.id.notification_access));
    }

    @Test
    public void switchesStoreOptionsAndPremiumOnesNeedPremium() {
        open();
        Switch currentTime = activity.findViewById(R.id.show_current_time);
        Switch eta = activity.findViewById(R.id.show_eta);
        // The option starts on, so one click stores it off; free users can still change it.
        currentTime.performClick();
        assertFalse(Settings.getShowCurrentTime(activity));
        int[] premiumOnly = {R.id.show_eta, R.id.show_duration, R.id.show_departures, R.id.show_length, R.id.rotate_display};
        for (int id : premiumOnly)
            assertFalse(activity.findViewById(id).isEnabled());

        // Premium is stored directly and the broadcast makes refresh enable the five switches, so
        // each click then turns its option on.
        Settings.setPremium(activity, Collections.singleton(SettingsBilling.PREMIUM_VERSION));
        stateUpdated();
        for (int id : premiumOnly) {
            assertTrue(activity.findViewById(id).isEnabled());
            activity.findViewById(id).performClick();
        }
        assertTrue(eta.isChecked());
        assertTrue(Settings.getShowEta(activity));
        assertTrue(Settings.getShowDuration(activity));
        assertTrue(Settings.getShowDepartures(activity));
        assertTrue(Settings.getShowLength(activity));
        assertTrue(Settings.getRotateDisplay(activity));
    }

    @Test
    public void themeOneIsStoredAndOtherThemesAreBought() {
        // Stored before the screen opens, so the preview starts with theme 3's label color without
        // premium.
        Settings.setTheme(context, 3);
        open();
        Spinner themes = activity.findViewById(R.id.theme);
        TextView distance = activity.findViewById(R.id.distance);
        assertEquals(Settings.getTheme(3).labelBackgroundColor, ((ColorDrawable) distance.getBackground()).getColor());

        // Position 0 is theme 1, which is free, so it is stored and the preview repainted.
        themes.setSelection(0);
        idle();
        assertEquals(1, Settings.getActiveThemeId(activity));
        assertEquals(Settings.getTheme(1).labelBackgroundColor, ((ColorDrawable) distance.getBackground()).getColor());

        BillingClient.products.add(new SkuDetails(SettingsBilling.THEME + 5, "Theme 5", "0.99"));
        // Position 4 is theme 5; without premium a purchase starts, the spinner returns to
        // position 0 and theme 1 stays, and with no purchase queued the flow ends cancelled.
        themes.setSelection(4);
        idle();
        assertEquals(1, Settings.getActiveThemeId(activity));
        assertEquals(0, themes.getSelectedItemPosition());
        assertEquals("User canceled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectButtonBindsTheWatch() {
        WatchTest.installWatchManager(context);
        // Attaches a connected watch peer, which the status later lists by name after the bind
        // broadcast.
        SAPeerAgent.attach("SM-R500");
        service.get().onListenerConnected();
        open();

        activity.findViewById(R.id.connect).performClick();
        idle();
        assertTrue(status().contains("Watches: Samsung Galaxy Watch Active"));
    }

    @Test
    public void googleHintShowsUntilAParseSucceeds() {
        open();
        assertEquals(View.GONE, visibility(R.id.google_notifications));

        // Access without a successful parse makes refresh turn the Google-notification hint on.
        service.get().onListenerConnected();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.google_notifications));

        // A car notification with a distance title, a direction, three subtext parts and an icon,
        // enough for ParserMaps to count it complete and report success to the TelbeRix listener.
        NotificationValues values = new NotificationValues();
        values.texts.put("android-title", "300 m");
        values.texts.put("android-text", "Turn right");
        values.texts.put("android-subText", "15 min · 5.2 km · 10:45 ETA");
        values.icon = android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_lock);
        new ParserMaps().parse(service.get(), values);
        stateUpdated();
        assertEquals(View.GONE, visibility(R.id.google_notifications));
    }

    @Test
    public void rateButtonShowsAfterMoreThanThreeDeliveries() {
        // Three usages are not enough for the rate button; the fourth shows it after the next
        // refresh.
        for (int delivery = 0; delivery < 3; delivery++)
            Settings.addUsage(context);
        open();
        assertEquals(View.GONE, visibility(R.id.rate));

        Settings.addUsage(context);
        stateUpdated();
        assertEquals(View.VISIBLE, visibility(R.id.rate));
    }
}
