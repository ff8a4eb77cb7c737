// Stand-in for Firebase Auth (not served here; sign-in is Google's service): anonymous sign-in
// always succeeds and makes a new user the current one.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<FirebaseUser> signInAnonymously() {
        currentUser = new FirebaseUser();
        return new Task<>(currentUser);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
