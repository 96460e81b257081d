/*
 * Handles Firebase push events. New tokens go to DeviceRegistrationManager, and each message is
 * reported to MainActivity and then shown as a notification when posting is allowed. The data
 * payload picks the channel and the notification id, plus the notification id and route handed to
 * MainActivity on tap. ensureChannels is static, so it can create the channels without a service
 * instance.
 */
package com.vellenia.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM service for handling Firebase Cloud Messaging.
 * 
 * Responsibilities:
 * 1. Handle onNewToken() — delegates to DeviceRegistrationManager
 * 2. Handle onMessageReceived() — native notification display
 */
public class FcmService extends FirebaseMessagingService {

    /**
     * Id of the general channel, which ensureChannels creates; onMessageReceived only picks among
     * the other four ids.
     */
    private static final String CHANNEL_ID = "vellenia_notifications";
    private static final String TAG = "VelleNiaFCM";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FcmService.onNewToken");
        DeviceRegistrationManager.getInstance(getApplicationContext()).onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "FcmService.onMessageReceived");
        // Runs before the permission checks, so it fires even when no notification is shown.
        MainActivity.notifyPushReceived();

        // Title and body come from the notification payload, falling back to the data payload
        // and then to defaults.
        String title = null;
        String body = null;
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (title == null || body == null) {
            Map<String, String> data = message.getData();
            if (title == null) title = data.get("title");
            if (body == null) body = data.get("body");
        }

        if (title == null) title = "VelleNia";
        if (body == null) body = "";

        // On Android 13 and later without POST_NOTIFICATIONS, or with notifications turned off,
        // the message is dropped and nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;

        ensureChannels(this);
        Map<String, String> data = message.getData();
        boolean alarm = "alarm".equals(data.get("level"));
        String bucket = data.get("deliveryBucket");
        // An alarm level wins over any bucket. Otherwise the messages and product_updates buckets
        // map to their own channels, and any other or missing bucket goes to reminders.
        String channelId = alarm ? "vellenia_alerts" : "messages".equals(bucket) ? "vellenia_messages" :
            "product_updates".equals(bucket) ? "vellenia_updates" : "vellenia_reminders";
        String groupKey = data.get("groupKey");
        // Messages sharing a groupKey get the same id, so each replaces the previous one. Without
        // a groupKey the FCM message id is used; if that is null too, the current time is cut to
        // an int.
        String notificationKey = groupKey == null ? message.getMessageId() : groupKey;
        int notificationId = notificationKey == null ? (int) System.currentTimeMillis() : notificationKey.hashCode();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationId", data.get("notificationId"));
        intent.putExtra("route", data.get("route"));
        // The notification id is also the request code, so with FLAG_UPDATE_CURRENT a later
        // notification with the same id overwrites the extras of the earlier pending intent.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
            this, notificationId, intent,
            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(com.vellenia.android.nativeplugins.R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setNumber(readUnreadCount(message.getData().get("unreadCount")))
                .setContentIntent(pi)
                .setGroup(groupKey)
                .setPriority(alarm ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        try {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            // Permission was revoked mid-session.
        }
    }

    /**
     * Clamps unreadCount to 0..99999, so "-5" gives 0 and "123456" gives 99999; a missing or
     * non-numeric value makes parseInt throw and yields 0.
     */
    private static int readUnreadCount(final String raw) {
        try { return Math.max(0, Math.min(99999, Integer.parseInt(raw))); }
        catch (Exception ignored) { return 0; }
    }

    public static void ensureChannels(final Context context) {
        // Notification channels exist only from Android 8.0 (API 26), so older versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids and names pair up by position, so both arrays must keep the same order; index 0, the
        // alarm channel, is the only one with high importance.
        String[] ids = {"vellenia_alerts", "vellenia_reminders", "vellenia_messages", "vellenia_updates", CHANNEL_ID};
        int[] names = {R.string.notification_alarms, R.string.notification_reminders, R.string.notification_messages, R.string.notification_updates, R.string.vellenia_notification_channel};
        for (int index = 0; index < ids.length; index++) {
            NotificationChannel channel = new NotificationChannel(
                ids[index], context.getString(names[index]), index == 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
    }
}
