// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served here): gives this install's token,
// made once and then kept for the life of the process.
package com.google.firebase.messaging;

import java.util.UUID;

import b3.i_2;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final i_2 token = new i_2();

    private FirebaseMessaging() {
        // A fresh random token is made each time the process starts here, while FCM keeps its
        // token across restarts.
        token.complete(UUID.randomUUID().toString());
    }

    /** The instance. */
    public static FirebaseMessaging n() {
        return instance;
    }

    /** The task that completes with the token. */
    public i_2 q() {
        return token;
    }
}
