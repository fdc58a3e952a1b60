package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID (the push-message registration service), which needs a Firebase project and
 * Google Play services on the device. Like the real service before it has registered, it has no token to give.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token, or null while there is none. */
    public String getToken() {
        return null;
    }
}
