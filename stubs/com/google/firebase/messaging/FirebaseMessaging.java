// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real Firebase SDK is not served here;
// the token is this stand-in's own, made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Gives the messaging token of this app instance. */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /**
     * A new UUID in each process, whereas an FCM token survives app restarts until it is rotated
     * or deleted.
     */
    private final String token = "stand-in:" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A task already completed with this process's token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
