/*
 * Turns incoming Firebase Cloud Messaging messages into a local notification. Each message has its
 * sender and any data payload logged. Only a message with a notification part reaches
 * showNotification, and only while the "applicationNotify" preference is on or unset.
 * showNotification posts it on the "webcam" channel, and tapping the notification opens
 * MainActivity.
 */
package com.alladex.meteolivewebcam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one created below for the notification to show on API 26
        // and up. setAutoCancel(false) keeps it in the shade after a tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "webcam").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Meteo WebCam Live").setContentText(message).setAutoCancel(false).setSound(defaultSoundUri).setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // From API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("webcam", "Meteo WebCam Live", NotificationManager.IMPORTANCE_DEFAULT));
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The preference defaults to true when it has never been saved. While the app is in
            // the background, FCM shows notification messages itself and doesn't call this method.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("applicationNotify", true)) {
                showNotification(remoteMessage.getNotification().getBody());
            }
        }
    }
}
