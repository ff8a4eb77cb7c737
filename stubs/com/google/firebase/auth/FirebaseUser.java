// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in anonymous user.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
