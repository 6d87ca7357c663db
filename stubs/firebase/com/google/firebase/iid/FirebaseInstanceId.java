/*
 * The token is a random UUID made once when the class loads, so getToken never returns null and
 * never changes, unlike Firebase, where it can be null until a token has been fetched.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (a push service that no registry here serves): only the
 * members the app calls. The registration token is made once for this install and kept.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
