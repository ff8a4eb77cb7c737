/*
 * Drives the phone-to-watch path under Robolectric. Navigation updates go to the listener held by
 * TelbeRix, which binds a Samsung peer created with SAPeerAgent.attach and then sends it payloads
 * that decode unpacks. Settings.wcm, its samsungState, the attached peers and a static tick
 * counter all outlive a test, so setUp clears them through resetWatch before it installs the two
 * watch-manager packages and creates the service; tearDown destroys that service. In these tests
 * the first update of a session only binds and each later one sends, so payload counts run one
 * behind update counts.
 */
package com.bridalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.telberix.lib.NotificationService;
import com.telberix.lib.Parsing.NavigationInfo;
import com.telberix.lib.TelbeRix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private Application context;
    private ServiceController<NotificationService> controller;
    private NotificationService service;
    private TelbeRix.Listener listener;
    private NavigationInfo info;

    /**
     * Registers both Samsung watch-manager packages with Robolectric's package manager, so the app
     * finds them installed when it looks for a watch.
     */
    static void installWatchManager(Application context) {
        for (String pkg : new String[] {Settings.SAMSUNG_APP_PACKAGE, Settings.SAMSUNG_ACTIVE2_PLUGIN_PACKAGE}) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = pkg;
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
        }
    }

    /** Puts the watch side of the app back as a new process has it. */
    static void resetWatch(Application context) throws Exception {
        SAPeerAgent.detachAll();
        Settings.wcm.unbindWatch(context);
        // Replaces the state object that an earlier test filled with found flags.
        Settings.wcm.samsungState = new WatchConnectionManager.SamsungState();
        // nonBaggingTicks is a private static int, so it survives between tests in one JVM;
        // reflection resets it with a null target because the field is static, and counting
        // restarts from zero for each test.
        Field ticks = WatchConnectionManager.class.getDeclaredField("nonBaggingTicks");
        ticks.setAccessible(true);
        ticks.setInt(null, 0);
    }

    @Before
    public void setUp() throws Exception {
        // Read before this test touches Settings: each test class runs in a JVM of its own, so
        // only the application's start has registered the listener here.
        listener = TelbeRix.instance().getListener();
        context = RuntimeEnvironment.getApplication();
        // The watch side is reset before the packages are installed and the service is created, so
        // the new service meets a cleared connection manager.
        resetWatch(context);
        installWatchManager(context);
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();

        info = new NavigationInfo();
        info.distance = "300";
        info.units = "m";
        info.signs = "Turn right";
        // A 10 by 10 bitmap; its size comes back as the two ints after the strings, checked as
        // {10, 10} in the first test.
        info.bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Published as the service's static current navigation, the same object passed to every
        // onNavigationInfo call below.
        NotificationService.navigationInfo = info;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The direction strings of a payload, after its 80-byte settings block, then the image size. */
    private static String[] decode(byte[] payload, int[] size) {
        // Wrapping with offset 80 sets the position to 80 and the limit to the payload's end, so
        // reads start just past the settings block that the first test compares with
        // Settings.getBytes.
        ByteBuffer buffer = ByteBuffer.wrap(payload, 80, payload.length - 80).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = new String[7];
        for (int i = 0; i < strings.length; i++) {
            // Each string is a 4-byte length followed by that many bytes, and the last byte is
            // dropped: a length of 2 holding 'm' and one more byte decodes to "m".
            byte[] bytes = new byte[buffer.getInt()];
            buffer.get(bytes);
            strings[i] = new String(bytes, 0, bytes.length - 1);
        }
        // Width, then height, follow the seven strings and go into the caller's two-element array;
        // a payload too short for them throws BufferUnderflowException.
        size[0] = buffer.getInt();
        size[1] = buffer.getInt();
        return strings;
    }

    private int stateBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Only ACTION_STATE intents are counted, so other broadcasts the app sends do not move
            // the figure.
            if (TelbeRix.ACTION_STATE.equals(intent.getAction()))
                count++;
        }
        return count;
    }

    @Test
    public void firstUpdateBindsAndLaterUpdatesReachTheWatch() {
        SAPeerAgent watch = SAPeerAgent.attach("SM-R500");

        // First update: watch and app are found and one state broadcast goes out, but nothing is
        // sent to the watch yet.
        listener.onNavigationInfo(service, info);
        assertTrue(Settings.wcm.samsungState.watchFound);
        assertTrue(Settings.wcm.samsungState.appFound);
        assertEquals(Collections.singletonList("Samsung Galaxy Watch Active"), Settings.wcm.getConnectedWatchNames());
        assertEquals(1, stateBroadcasts());
        assertTrue(watch.received.isEmpty());

        listener.onNavigationInfo(service, info);
        assertEquals(1, watch.received.size());
        byte[] payload = watch.received.get(0);
        // Index 0 of the strings holds the units and index 5 the sign text.
        assertArrayEquals(Settings.getBytes(context, info), Arrays.copyOf(payload, 80));
        int[] size = new int[2];
        String[] strings = decode(payload, size);
        assertEquals("m", strings[0]);
        assertEquals("Turn right", strings[5]);
        assertArrayEquals(new int[] {10, 10}, size);
        // After two updates, one of which only bound, usage reads 1.
        assertEquals(1, Settings.getUsage(context));
    }

    @Test
    public void freeVersionBagsUpdatesSixtyToSeventyAndPremiumDoesNot() {
        SAPeerAgent watch = SAPeerAgent.attach("SM-R500");
        String freeVersion = context.getString(R.string.free_version);
        int[] size = new int[2];
        for (int update = 1; update <= 71; update++) {
            listener.onNavigationInfo(service, info);
        }
        List<byte[]> received = watch.received;
        // Update 1 binds; update n arrives as payload n - 2.
        assertEquals("Turn right", decode(received.get(59 - 2), size)[5]);
        for (int update = 60; update <= 70; update++) {
            String[] strings = decode(received.get(update - 2), size);
            assertEquals(freeVersion, strings[5]);
            // Index 4 counts down through the window: update 60 shows "10" and update 70 shows
            // "0".
            assertEquals(String.valueOf(70 - update), strings[4]);
        }
        // size still holds the image size from update 70's payload, the last one decoded in the
        // loop: width 200, not the 10 of the navigation bitmap.
        assertEquals(200, size[0]);
        assertEquals("Turn right", decode(received.get(71 - 2), size)[5]);

        // Premium is granted with the single PREMIUM_VERSION product.
        Settings.setPremium(context, Collections.singleton(SettingsBilling.PREMIUM_VERSION));
        for (int update = 72; update <= 130; update++) {
            listener.onNavigationInfo(service, info);
        }
        // After 59 more updates, through update 130, only the last payload is checked: it carries
        // the sign text and the distance "300" at index 4.
        String[] strings = decode(received.get(received.size() - 1), size);
        assertEquals("Turn right", strings[5]);
        assertEquals("300", strings[4]);
    }

    @Test
    public void watchAppMessagesSteerSending() {
        SAPeerAgent watch = SAPeerAgent.attach("SM-R500");
        listener.onNavigationInfo(service, info);
        listener.onNavigationInfo(service, info);
        // One update bound and one sent.
        assertEquals(1, watch.received.size());

        // Back, then alive again: still sent.
        watch.sendToPhone("back".getBytes());
        watch.sendToPhone("alive".getBytes());
        listener.onNavigationInfo(service, info);
        assertEquals(2, watch.received.size());

        // Dead after back: the next update unbinds, and later ones stay unbound.
        watch.sendToPhone("dead".getBytes());
        listener.onNavigationInfo(service, info);
        listener.onNavigationInfo(service, info);
        // Still two payloads, and the state broadcast count stays at the one from binding, so this
        // unbind sent no state broadcast.
        assertEquals(2, watch.received.size());
        assertEquals(1, stateBroadcasts());
    }

    @Test
    public void removingTheMapsNotificationSendsZeroThenUnbinds() {
        SAPeerAgent watch = SAPeerAgent.attach("SM-R500");
        listener.onNavigationInfo(service, info);
        listener.onNavigationInfo(service, info);

        Notification notification = new Notification.Builder(context, "navigation").setSmallIcon(android.R.drawable.ic_dialog_map).build();
        // Removing a notification posted by the Maps package ends navigation: the watch's last
        // payload becomes the single byte 0.
        service.onNotificationRemoved(new StatusBarNotification(TelbeRix.GOOGLE_MAPS_PACKAGE, TelbeRix.GOOGLE_MAPS_PACKAGE,
                1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        assertArrayEquals(new byte[] {0}, watch.received.get(watch.received.size() - 1));

        listener.onNavigationInfo(service, info);
        // The update after removal adds no payload, and two state broadcasts have gone out in all,
        // one more than in the dead-message case.
        assertEquals(2, watch.received.size());
        assertEquals(2, stateBroadcasts());
    }

    @Test
    public void bindCommandBindsTheWatch() {
        // SM-R800 is listed as Samsung Galaxy Watch, unlike SM-R500, which is listed as Galaxy
        // Watch Active.
        SAPeerAgent.attach("SM-R800");
        service.onListenerConnected();

        context.sendBroadcast(new Intent(TelbeRix.ACTION_COMMAND).putExtra("command", "bind"));
        // Broadcasts are delivered on the main looper, so it is idled before the watch names are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Samsung Galaxy Watch"), Settings.wcm.getConnectedWatchNames());
    }

    @Test
    public void withNoWatchAttachedNoneIsFound() {
        // With no peer attached, an update finds neither watch nor app and lists no names.
        listener.onNavigationInfo(service, info);

        assertFalse(Settings.wcm.samsungState.watchFound);
        assertFalse(Settings.wcm.samsungState.appFound);
        assertTrue(Settings.wcm.getConnectedWatchNames().isEmpty());
    }
}
