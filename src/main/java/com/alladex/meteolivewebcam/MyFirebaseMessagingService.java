package com.alladex.meteolivewebcam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // 67108864 is FLAG_ACTIVITY_CLEAR_TOP on the intent and FLAG_IMMUTABLE on the
        // PendingIntent. 2 selects the notification ringtone type.
        intent.setFlags(67108864);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 67108864);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(2);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "webcam").setSmallIcon(2131623951).setContentTitle("Meteo WebCam Live").setContentText(message).setAutoCancel(false).setSound(defaultSoundUri).setContentIntent(pendingIntent);
        builder.setDefaults(-1);
        // From API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService("notification")).createNotificationChannel(new NotificationChannel("webcam", "Meteo WebCam Live", NotificationManager.IMPORTANCE_DEFAULT));
        }
        ((NotificationManager) getSystemService("notification")).notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }
        // Only messages with a notification part can raise a notification. Data-only messages are
        // just logged.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The "applicationNotify" preference defaults to true when it has never been set.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("applicationNotify", true)) {
                showNotification(remoteMessage.getNotification().getBody());
            }
        }
    }
}
