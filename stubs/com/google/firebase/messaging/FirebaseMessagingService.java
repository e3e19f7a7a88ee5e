// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real Firebase SDK is not served here;
// a host delivers a message by calling onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's messaging service. */
public class FirebaseMessagingService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
