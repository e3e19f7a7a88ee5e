package com.alladex.meteolivewebcam;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.k_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.S_2;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // 67108864 is FLAG_ACTIVITY_CLEAR_TOP on the intent and FLAG_IMMUTABLE on the
        // PendingIntent. 2 selects the notification ringtone type.
        intent.setFlags(67108864);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 67108864);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(2);
        k_2.e_2 builder = new k_2.e_2(this).t(2131623951).j("Meteo WebCam Live").i(message).e(false).u(defaultSoundUri).h(pendingIntent);
        builder.k(-1);
        ((NotificationManager) getSystemService("notification")).notify(0, builder.b());
    }

    @Override
    public void p(S_2 remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.i());
        if (remoteMessage.g().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.g());
        }
        // Only messages with a notification part can raise a notification. Data-only messages are
        // just logged.
        if (remoteMessage.m() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.m().a());
            // The "applicationNotify" preference defaults to true when it has never been set.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("applicationNotify", true)) {
                showNotification(remoteMessage.m().a());
            }
        }
    }
}
