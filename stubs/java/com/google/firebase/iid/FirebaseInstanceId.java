// Stand-in for Firebase's FirebaseInstanceId (the SDK is not available here).
// The token is made by this stand-in on first request and kept for the life of the process.
// The app calls the instance as getInstance() and as a(), and the token as d().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /** 登録トークン. */
    public synchronized String d() {
        if (token == null) {
            // A 32-hex-digit random id, unlike the much longer tokens the real service issues.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
