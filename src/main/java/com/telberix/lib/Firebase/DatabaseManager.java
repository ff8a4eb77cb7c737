/*
 * Writes parsed navigation notification values to Firebase Realtime Database and reads record
 * trees back, behind anonymous Firebase sign-in. Each logging entry point first calls
 * loginAndLoadConfig. When no user exists, that call starts anonymous sign-in and drops the
 * values; otherwise it makes sure one listener on the "config" node keeps the static config
 * current. The per-category flags in config decide whether a record is written, and shouldLog
 * allows at most one write per logFrequency milliseconds across all categories. logEnd detaches
 * the config listener, so the next call registers it again.
 */
package com.telberix.lib.Firebase;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telberix.lib.Parsing.NotificationValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatabaseManager {
    private interface LoginListener {
        void onLoginSuccess();
        void onLoginFailed();
    }
    /**
     * Receives the result of getAllRecords: a snapshot of the whole subtree, or onDataFailed when
     * the sign-in or the read fails.
     */
    public interface DataListener {
        void onDataSuccess(DataSnapshot data);
        void onDataFailed();

    }

    /**
     * Default for every logging flag, so nothing is written until the remote config turns a
     * category on.
     */
    private static final boolean ACTIVE_DB_DATA = false;

    /**
     * Filled from the "config" node by getValue(Config.class), which needs the public no-arg
     * constructor and public fields named like the node's children; children that are absent leave
     * these defaults.
     */
    public static class Config {
        public int logFrequency = 10 * 1000;
        public boolean logSuccessPT = ACTIVE_DB_DATA;
        public boolean logFailurePT = ACTIVE_DB_DATA;
        public boolean logSuccessCar = ACTIVE_DB_DATA;
        public boolean logFailureCar = ACTIVE_DB_DATA;

        public Config() {}
    }


    /**
     * Replaced wholesale whenever the config node changes, so a child missing remotely falls back
     * to its default.
     */
    static Config config = new Config();
    /**
     * Non-null while the config listener is registered; loadConfig checks it so it registers only
     * once, and logEnd clears it.
     */
    static ValueEventListener configListener = null;
    static DatabaseReference configDBReference = null;

    static long lastLogTime = 0;


    /**
     * Returns without writing when sign-in had to be started, so values passed before sign-in
     * finishes are lost.
     */
    public static void logCarSuccess(NotificationValues values) {
        if (loginAndLoadConfig(null) && config.logSuccessCar)
            log("success/car/", values);
    }

    public static void logCarFailure(NotificationValues values) {
        if (loginAndLoadConfig(null) && config.logFailureCar)
            log("failure/car/", values);
    }

    public static void logPTSuccess(NotificationValues values) {
        if (loginAndLoadConfig(null) && config.logSuccessPT)
            log("success/pt/", values);
    }

    public static void logPTFailure(NotificationValues values) {
        if (loginAndLoadConfig(null) && config.logFailurePT)
            log("failure/pt/", values);
    }

    /**
     * Reads the subtree at path once. If a user already exists the read starts at once; otherwise
     * it starts from the sign-in completion callback, and a failed sign-in reports onDataFailed.
     */
    public static void getAllRecords(String path, DataListener listener) {
        LoginListener loginListener = new LoginListener() {
            @Override
            public void onLoginSuccess() {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                database.getReference().child(path).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d("navigationwear", "DatabaseManager: getAllRecords success");
                        listener.onDataSuccess(task.getResult());
                    }
                    else {
                        Log.e("navigationwear", "DatabaseManager: " + task.getException());
                        listener.onDataFailed();
                    }
                });
            }

            @Override
            public void onLoginFailed() {
                listener.onDataFailed();
            }
        };
        if (loginAndLoadConfig(loginListener))
            loginListener.onLoginSuccess();
    }

    /**
     * Pushes values under path + language/sdk/day, at most once per config.logFrequency.
     */
    public static void log(String path, NotificationValues values) {
        // With the default of 10000 ms, a write at t=0 is accepted, one at t=4000 is dropped, and
        // one at t=10000 is accepted and restarts the wait.
        if (!shouldLog())
            return;

        // Locale.US keeps the day key in ASCII digits whatever the device locale is, so devices
        // with different locale settings share day nodes.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // push() adds a child under a generated unique key, so records on the same day don't
        // overwrite each other.
        FirebaseDatabase.getInstance()
                .getReference(path + Locale.getDefault().getLanguage() + "/" + Build.VERSION.SDK_INT + "/" + day)
                .push().setValue(values).addOnCompleteListener(DatabaseManager::onLogComplete);
    }

    /**
     * Returns false only when no user is signed in, after starting anonymous sign-in; the
     * listener, which may be null, gets the sign-in result later.
     */
    private static boolean loginAndLoadConfig(LoginListener listener)  {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                signInAnonymously(listener);
                return false;
            }
            loadConfig();
        } catch (Exception exception) {
            Log.e("navigationwear", "Unable to login and load config: " + exception.getMessage());
        }

        return true;
    }

    /**
     * lastLogTime changes only when a write is accepted, so dropped calls don't extend the wait.
     */
    private static boolean shouldLog() {
        if (System.currentTimeMillis() - lastLogTime < config.logFrequency)
            return false;

        lastLogTime = System.currentTimeMillis();

        return true;
    }

    private static void onLogComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("navigationwear", "sending data to db:success");
        } else {
            Log.d("navigationwear", "sending data to db:failure", task.getException());
        }
    }

    /**
     * addValueEventListener fires once with the current data and again on each change; the early
     * return stops repeated calls from stacking listeners.
     */
    private static void loadConfig() {
        if (configListener != null)
            return;

        configDBReference = FirebaseDatabase.getInstance().getReference("config");
        configListener = configDBReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Config config = dataSnapshot.getValue(Config.class);
                // A missing config node yields null, which keeps the current config.
                if (config == null)
                    return;

                Log.d("navigationwear", "configListener:configLoaded");

                DatabaseManager.config = config;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("navigationwear", "configListener:onCancelled", databaseError.toException());
            }
        });
    }

    private static void signInAnonymously(LoginListener listener) {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("navigationwear", "signInAnonymously:success");
                if (listener != null)
                    listener.onLoginSuccess();
            } else {
                Log.d("navigationwear", "signInAnonymously:failure", task.getException());
                if (listener != null)
                    listener.onLoginFailed();
            }
        });
    }

    /**
     * Clearing both fields lets the next loadConfig register a fresh listener; any exception
     * during removal is ignored.
     */
    public static void logEnd() {
        try {
            if (configDBReference != null && configListener != null) {
                configDBReference.removeEventListener(configListener);
                configListener = null;
                configDBReference = null;
            }
        } catch (Exception ignored) {

        }
    }
}
