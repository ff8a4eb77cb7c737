// Stand-in for the Firebase Realtime Database's DatabaseReference (not served here): a '/' path
// into the in-memory database of this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

/**
 * setValue and get act at once and return finished tasks, and child validates no path, unlike the
 * real reference.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.newKey());
    }

    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        return new Task<>(null);
    }

    public Task<DataSnapshot> get() {
        return new Task<>(database.snapshot(path));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
