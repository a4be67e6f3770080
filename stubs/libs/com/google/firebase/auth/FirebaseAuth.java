/*
 * Stand-in for Firebase Authentication's FirebaseAuth. No real SDK
 * is served here: no user is ever signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user: none. */
    public Object getCurrentUser() {
        return null;
    }
}
