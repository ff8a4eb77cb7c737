/*
 * Measures how well the notification parsers handle the records stored by DatabaseManager.log.
 * doTheTest starts a thread that reads the "success" and "failure" trees and walks each one down
 * to the individual pushed records. Each record is parsed again with its recorded language, and
 * the test counts how many yield all the required fields for their mode. The two results are shown
 * as toasts.
 */
package com.telberix.lib.Firebase;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.telberix.lib.Parsing.NavigationInfo;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.Parsing.NotificationValuesParser;
import com.telberix.lib.TelbeRix;

public class TestManager {
    /**
     * Set by doTheTest before the reads start, because test() and the toasts use this context from
     * inside the listener callbacks.
     */
    public static Context context;

    /**
     * count is the number of records visited; success is the number whose parse passed test().
     */
    static class TestResult {
        int count = 0;
        int success = 0;
    }

    public void doTheTest(Context context) {
        TestManager.context = context;

        // The two reads are independent, so their toasts can appear in either order.
        Runnable runnable = () -> {
            DatabaseManager.getAllRecords("success", new DatabaseManager.DataListener() {
                @Override
                public void onDataSuccess(DataSnapshot data) {
                    TestResult testResult = runParsingTest(data);
                    Toast.makeText(TestManager.context, "Success data: Count: " + testResult.count + ", Success: " + testResult.success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDataFailed() {
                    Log.e("navigationwear", "TestManager: loading data failed");
                }
            });

            DatabaseManager.getAllRecords("failure", new DatabaseManager.DataListener() {
                @Override
                public void onDataSuccess(DataSnapshot data) {
                    TestResult testResult = runParsingTest(data);
                    Toast.makeText(TestManager.context, "Failed data: Count: " + testResult.count + ", Success: " + testResult.success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDataFailed() {
                    Log.e("navigationwear", "TestManager: loading data failed");
                }
            });
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private TestResult runParsingTest(DataSnapshot data) {
        TestResult testResult = new TestResult();
        // The five levels follow the path built by DatabaseManager.log: mode, language, SDK level,
        // day, then the pushed record key.
        for (DataSnapshot ds1 : data.getChildren()) { // car or pt
            for (DataSnapshot ds2: ds1.getChildren()) { // language code
                for (DataSnapshot ds3: ds2.getChildren()) {
                    for (DataSnapshot ds4: ds3.getChildren()) {
                        for (DataSnapshot ds5: ds4.getChildren()) {
                            // Every leaf adds to count, whether or not its parse succeeds.
                            testResult.count++;
                            NotificationValues notificationValues = ds5.getValue(NotificationValues.class);
                            if (test(ds1.getKey(), ds2.getKey(), ds3.getKey(), ds4.getKey(), ds5.getKey(), notificationValues))
                                testResult.success++;
                        }
                    }
                }
            }
        }

        return testResult;
    }

    private boolean test(String mode, String originalLanguage, String thirdKey,
                       String fourthKey, String key, NotificationValues values) {
        // The parser is built for Google Maps in every case, using the stored language key so the
        // text is parsed in the language it was recorded in.
        NotificationValuesParser valuesParser = NotificationValuesParser.build(TelbeRix.GOOGLE_MAPS_PACKAGE, originalLanguage);
        NavigationInfo navigationInfo = valuesParser.parse(context, values);
        // Any mode key other than "car" is judged by hasAllRequiredFieldsPT.
        if (mode.equals("car")) {
            if (navigationInfo.hasAllRequiredFieldsCar())
                return true;
        } else {
            if (navigationInfo.hasAllRequiredFieldsPT())
                return true;
        }

        return false;
    }
}
