/*
 * Checks how Maps parse results are logged to Firebase, replayed and tagged, under Robolectric.
 * DatabaseManager keeps static state: its config, the time of the last log and a config listener.
 * So setUp detaches the listener, signs out, clears the whole database and resets that state
 * before each test. Records are read back under a path built from outcome, language, SDK level and
 * today's date. Idling the main looper lets posted callbacks, such as config changes and toasts,
 * run before the asserts.
 */
package com.telberix.lib.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.telberix.lib.NotificationService;
import com.telberix.lib.Parsing.Maps.ParserMaps;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.TelbeRix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private Context context;
    private FirebaseDatabase database;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = FirebaseDatabase.getInstance();
        // logEnd detaches the config listener, as logEndDetachesTheConfigListener shows, so no
        // earlier test's listener stays attached.
        DatabaseManager.logEnd();
        FirebaseAuth.getInstance().signOut();
        database.getReference().setValue(null);
        DatabaseManager.config = new DatabaseManager.Config();
        // The tests set this to zero to let the next log pass the 10 s limit.
        DatabaseManager.lastLogTime = 0;
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationValues ptValues(String eta) {
        NotificationValues values = new NotificationValues();
        Button stop = new Button(context);
        stop.setText("End trip");
        // With this stop button and a subText ending in the ETA, the values parse as a
        // public-transport trip; ptValues("no eta") gives a parse that is logged as a failure.
        values.buttons.put("actions-action_stop-action_stop_text", stop);
        values.texts.put("android-title", "Bus 42");
        values.texts.put("android-text", "3 stops");
        values.texts.put("android-subText", "25 min · " + eta);
        values.icon = Icon.createWithBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        return values;
    }

    private NotificationValues carValues() {
        NotificationValues values = new NotificationValues();
        values.texts.put("android-title", "300 m");
        values.texts.put("android-text", "Turn right");
        values.texts.put("android-subText", "15 min · 5.2 km · 10:45 ETA");
        values.icon = Icon.createWithBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        return values;
    }

    private List<Object> records(String path) {
        // Formatting with Locale.US keeps the date digits ASCII whatever the default locale is;
        // the full path reads, for example, success/pt/en/<SDK level>/<day>.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        DataSnapshot snapshot = database.getReference(path + Locale.getDefault().getLanguage() + "/"
                + Build.VERSION.SDK_INT + "/" + day).get().getResult();
        List<Object> records = new ArrayList<>();
        for (DataSnapshot record : snapshot.getChildren())
            records.add(record.getValue(NotificationValues.class));
        return records;
    }

    private void setConfig(boolean log) {
        DatabaseManager.Config config = new DatabaseManager.Config();
        config.logSuccessPT = log;
        config.logFailurePT = log;
        // Writing under config and then idling lets an attached config listener copy both flags
        // into DatabaseManager.config.
        database.getReference("config").setValue(config);
        idle();
    }

    @Test
    public void parseResultsAreLoggedAsTheConfigSays() {
        setConfig(true);
        NotificationValues values = ptValues("10:45 ETA");
        ParserMaps parser = new ParserMaps();

        parser.parse(context, values);
        idle();
        // A single parse logs nothing yet.
        assertTrue(records("success/pt/").isEmpty());

        parser.parse(context, values);
        idle();
        parser.parse(context, values);
        assertEquals(1, records("success/pt/").size());
        // assertSame shows that the stored record is the very values object given to the parser.
        assertSame(values, records("success/pt/").get(0));

        // A second within 10 s is not logged.
        parser.parse(context, ptValues("no eta"));
        assertTrue(records("failure/pt/").isEmpty());
        // Clearing lastLogTime lifts the 10 s limit, so the next failure is logged.
        DatabaseManager.lastLogTime = 0;
        parser.parse(context, ptValues("no eta"));
        assertEquals(1, records("failure/pt/").size());

        setConfig(false);
        DatabaseManager.lastLogTime = 0;
        parser.parse(context, values);
        // With both flags off, a parse past the time limit adds no success record.
        assertEquals(1, records("success/pt/").size());
    }

    @Test
    public void recordsReplayThroughTheMapsParser() throws Exception {
        String prefix = "/en/35/2026-12-17/";
        // One record per outcome path: a car success, a public-transport success and a
        // public-transport failure. TestManager replays them and reports one toast for the success
        // data and one for the failed data.
        database.getReference("success/car" + prefix).push().setValue(carValues());
        database.getReference("success/pt" + prefix).push().setValue(ptValues("10:45 ETA"));
        database.getReference("failure/pt" + prefix).push().setValue(ptValues("no eta"));

        for (int run = 1; run <= 2; run++) {
            ShadowToast.reset();
            new TestManager().doTheTest(context);
            // Alternates a 10 ms sleep with main-looper idling, for at most 500 rounds (about 5
            // s), so work that ends on other threads can post its toasts.
            for (int wait = 0; wait < 500 && ShadowToast.shownToastCount() < 2; wait++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(2, ShadowToast.shownToastCount());
            // Both success records parse again, and the one failure record still fails.
            assertTrue(ShadowToast.showedToast("Success data: Count: 2, Success: 2"));
            assertTrue(ShadowToast.showedToast("Failed data: Count: 1, Success: 0"));
            // The second run starts with the user already signed in.
            assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    @Test
    public void connectingRecordsTheMapsVersion() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Cleared so that a maps_version left by an earlier test cannot meet the first assert.
        analytics.userProperties.clear();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onListenerConnected();
        // Without the Maps package installed, connecting sets no maps_version.
        assertNull(analytics.userProperties.get("maps_version"));

        PackageInfo maps = new PackageInfo();
        maps.packageName = TelbeRix.GOOGLE_MAPS_PACKAGE;
        maps.versionName = "11.105.0101";
        shadowOf(context.getPackageManager()).installPackage(maps);
        // Once the package is installed, the next connect records its versionName.
        service.onListenerConnected();
        assertEquals("11.105.0101", analytics.userProperties.get("maps_version"));
    }

    @Test
    public void logEndDetachesTheConfigListener() {
        DatabaseManager.logPTSuccess(ptValues("10:45 ETA"));
        idle();
        DatabaseManager.logPTSuccess(ptValues("10:45 ETA"));
        // The logging calls ran under the default config; now a written config reaches
        // DatabaseManager.config, so a config listener is attached by this point.
        setConfig(true);
        assertTrue(DatabaseManager.config.logSuccessPT);

        DatabaseManager.logEnd();
        setConfig(false);
        // After logEnd, the new config no longer reaches DatabaseManager.config, which keeps true.
        assertTrue(DatabaseManager.config.logSuccessPT);
    }
}
