/*
 * Covers how Maps notifications turn into NavigationInfo. NotificationParser reads a
 * StatusBarNotification into NotificationValues, and a parser chosen by package and language turns
 * those values into fields. The service does this for posted Maps notifications and stores the
 * result in its static navigationInfo. That field and naviStartDuration are static, so setUp
 * resets them and builds a fresh service, which tearDown destroys. A last group of checks covers
 * the run-length image encoding of NavigationInfo.
 */
package com.telberix.lib.Parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.Button;

import com.telberix.lib.NotificationService;
import com.telberix.lib.Parsing.Maps.ParserMaps;
import com.telberix.lib.Parsing.Maps.ParserMutations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    /**
     * The Maps package name; posts from other packages are not parsed, as
     * otherPackagesAndNonNavigationLeaveInfoUnchanged shows.
     */
    private static final String MAPS = "com.google.android.apps.maps";

    private Context context;
    private ServiceController<NotificationService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both static fields are reset so that each test starts with no trip from an earlier one.
        NotificationService.navigationInfo = null;
        NotificationService.naviStartDuration = "";
        controller = Robolectric.buildService(NotificationService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a post with the given texts, one "Exit navigation" action and, when icon is true, a
     * 10 by 10 large icon. pkg names both the posting package and the op package; the id is 1 and
     * there is no tag.
     */
    static StatusBarNotification notification(Context context, String pkg, String title, String text, String subText, boolean icon) {
        Notification.Builder builder = new Notification.Builder(context, "navigation")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .addAction(new Notification.Action.Builder(null, "Exit navigation", null).build());
        if (icon)
            builder.setLargeIcon(Icon.createWithBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, builder.build(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void carNotificationBecomesNavigationInfoWithProgress() {
        NotificationService service = controller.get();
        service.onNotificationPosted(notification(context, MAPS, "300 m", "Turn right onto Main St", "15 min · 5.2 km · 10:45 ETA", true));

        NavigationInfo info = NotificationService.navigationInfo;
        // The title "300 m" splits into distance and units, and the subText splits at its
        // separators into duration, length and an eta without the ETA suffix.
        assertEquals("300", info.distance);
        assertEquals("m", info.units);
        assertEquals("Turn right onto Main St", info.signs);
        assertEquals("15 min", info.duration);
        assertEquals("5.2 km", info.length);
        assertEquals("10:45", info.eta);
        assertNotNull(info.icon);
        assertFalse(info.isPublicTransport);

        service.onNotificationPosted(notification(context, MAPS, "200 m", "Turn right onto Main St", "10 min · 4 km · 10:45 ETA", true));
        // 33 is what 5 of the starting 15 minutes gives (5 * 100 / 15, rounded down). The 300 m to
        // 200 m step gives the same figure, so this assert does not tell the two apart.
        assertEquals(33, NotificationService.navigationInfo.progress);
    }

    @Test
    public void publicTransportValuesGivePtFields() {
        NotificationValues values = new NotificationValues();
        Button stop = new Button(context);
        stop.setText("End trip");
        values.buttons.put("actions-action_stop-action_stop_text", stop);
        values.texts.put("android-title", "Bus 42 to Central Station");
        values.texts.put("android-text", "3 stops");
        values.texts.put("android-subText", "25 min · 10:45 AM ETA");
        values.icon = Icon.createWithBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        // With the stop button present, the title becomes signs, the text (stops left) becomes
        // distance, and the 12-hour time keeps its AM.
        NavigationInfo info = NotificationValuesParser.build(MAPS, "en").parse(context, values);

        assertTrue(info.isPublicTransport);
        assertEquals("Bus 42 to Central Station", info.signs);
        assertEquals("3 stops", info.distance);
        assertEquals("10:45 AM", info.eta);
        assertTrue(info.hasAllRequiredFieldsPT());
    }

    @Test
    public void eachParserReadsOnlyItsOwnTimeForm() {
        NotificationValues values = new NotificationValues();
        values.texts.put("android-title", "Head north");
        values.texts.put("android-subText", "15 min · 5,2 km · 10.45");

        // ParserMapsDA reads the dotted time 10.45, which ParserMaps rejects, so ParserMaps leaves
        // eta empty.
        assertEquals("10.45", new ParserMutations.ParserMapsDA().parse(context, values).eta);
        NavigationInfo info = new ParserMaps().parse(context, values);
        assertEquals("", info.eta);
        // A title that does not start with a number gives no distance.
        assertEquals("", info.distance);
        assertEquals("", info.units);

        values.texts.put("android-subText", "15 min · 5,2 km · 10 h 45");
        // For "fr", build returns a parser that reads 10 h 45, a form that ParserMaps does not
        // read.
        assertEquals("10 h 45", NotificationValuesParser.build(MAPS, "fr").parse(context, values).eta);
        assertEquals("", new ParserMaps().parse(context, values).eta);
    }

    @Test
    public void otherPackagesAndNonNavigationLeaveInfoUnchanged() {
        NotificationService service = controller.get();
        service.onNotificationPosted(notification(context, "com.example.chat", "300 m", "Hello", "15 min · 5.2 km · 10:45 ETA", true));
        // A post from another package leaves navigationInfo null.
        assertNull(NotificationService.navigationInfo);

        service.onNotificationPosted(notification(context, MAPS, "300 m", "Turn right", "15 min · 5.2 km · 10:45 ETA", true));
        NavigationInfo navigation = NotificationService.navigationInfo;
        service.onNotificationPosted(notification(context, MAPS, "Location sharing", "Sharing with Ann", null, false));
        // A Maps post with no navigation content keeps the same object; assertSame checks that it
        // was not replaced.
        assertSame(navigation, NotificationService.navigationInfo);
    }

    @Test
    public void rleRunsEndAtColorChangesAndRowsAndTheLastIsKept() {
        NavigationInfo info = new NavigationInfo();
        // createBitmap starts every pixel at 0 (transparent), so after these three white pixels
        // row 0 is W W 0 and row 1 is 0 0 W.
        info.bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        info.bitmap.setPixel(0, 0, Color.WHITE);
        info.bitmap.setPixel(1, 0, Color.WHITE);
        info.bitmap.setPixel(2, 1, Color.WHITE);

        // Expected: width 3, height 2, then (color, count) pairs. W 2 and 0 1 close row 0. A new 0
        // 2 opens row 1 although the color is the same. The last run, W 1, is kept at the end.
        assertEquals(Arrays.asList(3, 2, Color.WHITE, 2, 0, 1, 0, 2, Color.WHITE, 1),
                info.getRleBytes(context, Color.WHITE, 0, 0));
    }

    @Test
    public void parserKeepsButtonsByIdPathAndExtrasByDashedKey() {
        // Texts are keyed by the extra's name with dashes for dots (android.title becomes
        // android-title), and buttons by their view-id path joined with dashes.
        NotificationValues values = NotificationParser.parse(context, notification(context, MAPS, "300 m", "Turn right", "15 min", true));

        assertEquals("300 m", values.texts.get("android-title"));
        assertEquals("15 min", values.texts.get("android-subText"));
        // The id path leads from the action area down to the view of the first action.
        Button exit = values.buttons.get("notification_action_list_margin_target-actions_container-actions_container_layout-actions-action0");
        assertEquals("Exit navigation", exit.getText().toString());
        assertNotNull(values.icon);
    }
}
