// Stand-in for Firebase Cloud Messaging's RemoteMessage: the real Firebase SDK is not served here.
// A host builds one from a Bundle with these String keys:
//   "from"               -> getFrom()
//   "notification.body"  -> getNotification().getBody()
//   any other String key -> an entry of getData()
// getNotification() is null unless "notification.body" is present.
// Values that are not Strings (and null values) are ignored.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A message handed to FirebaseMessagingService.onMessageReceived. */
public class RemoteMessage {
    private static final String KEY_FROM = "from";
    private static final String KEY_BODY = "notification.body";

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            // Only "from" and "notification.body" are left out of getData, whereas FCM's
            // RemoteMessage also leaves out reserved keys such as those starting with "google.".
            if (value != null && !key.equals(KEY_FROM) && !key.equals(KEY_BODY)) {
                map.put(key, value);
            }
        }
        data = Collections.unmodifiableMap(map);
        if (bundle.containsKey(KEY_BODY)) {
            // Built from this one key, whereas FCM builds the notification from its
            // gcm.notification keys.
            notification = new Notification(bundle.getString(KEY_BODY));
        } else {
            notification = null;
        }
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    /** The data part; empty when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has none. */
    @Nullable
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
