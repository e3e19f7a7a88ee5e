/*
 * Robolectric tests of push handling: starting MainActivity requests notification permission and
 * logs the messaging token, and MyFirebaseMessagingService posts a notification for a message with
 * a body unless the applicationNotify setting is off.
 */
package com.alladex.meteolivewebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * A null body leaves out the notification.body key, so the message carries only its data
     * entries.
     */
    private static RemoteMessage message(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/meteo");
        bundle.putString("region", "Veneto");
        if (body != null) {
            bundle.putString("notification.body", body);
        }
        return new RemoteMessage(bundle);
    }

    private static NotificationManager deliver(RemoteMessage message) {
        // A fresh service per delivery, created before its handler is called, as the system would
        // do.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        // The manager comes from the service's context, where the shadow records posted
        // notifications.
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startAsksPermissionAndTokenThenANotificationMessageIsPosted() {
        MainActivity activity = AppHost.start();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.POST_NOTIFICATIONS"));
        // The token task has already completed by this point, so getResult returns its value at
        // once.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token must end some message logged under the AppConstants tag.
        assertTrue(ShadowLog.getLogsForTag("AppConstants").stream().anyMatch(l -> l.msg.endsWith(token)));

        NotificationManager manager = deliver(message("Neve in arrivo"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The channel the notification names must have been created.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals("Neve in arrivo", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingOffOrDataOnlyPostsNothing() {
        // A data-only message posts nothing, even with the setting at its default.
        NotificationManager manager = deliver(message(null));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("applicationNotify", false).commit();
        // Each delivery builds a new service, so the setting is read at delivery time.
        assertEquals(0, shadowOf(deliver(message("Neve in arrivo"))).getAllNotifications().size());
    }
}
