/*
 * Checks three paths that end in a notification or a tap. MainActivity passes a tapped
 * notification's id and route to the page and to NativeNotifications. FcmService turns a push into
 * a notification on a channel chosen from its data. LocalNotificationWorker, under WorkManager,
 * later shows a scheduled reminder. setUp takes whatever NativeNotificationState holds, so no tap
 * from an earlier test is read. Routes are checked on both the tap and reminder paths, and
 * rejected ones are replaced by /natureboard.
 */
package com.vellenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Notification taps, push display and local reminders. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        NativeNotificationState.take();
    }

    private static Intent tap(String id, String route) {
        return new Intent(Intent.ACTION_MAIN).putExtra("notificationId", id).putExtra("route", route);
    }

    private static JSObject pendingTap(Bridge bridge) {
        return AppHarness.call(bridge, "NativeNotifications", "getPendingTap", new JSObject()).result();
    }

    @Test
    public void tapIsDispatchedAndReadOnce() {
        ActivityController<MainActivity> controller = AppHarness.start(tap("n1", "/natureboard/plants?id=4"));
        Bridge bridge = controller.get().getBridge();
        // The tap is pushed to the page as an nb-native-notification-tap event whose JSON detail
        // escapes slashes as \/.
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('nb-native-notification-tap'"));
        assertTrue(script, script.contains("\"route\":\"\\/natureboard\\/plants?id=4\""));
        JSObject detail = pendingTap(bridge);
        assertEquals("n1", detail.getString("notificationId"));
        assertEquals("/natureboard/plants?id=4", detail.getString("route"));
        // The stored tap is handed out once; a second read has no route.
        assertFalse(pendingTap(bridge).has("route"));

        // A tap on a running activity arrives as a new intent; rejected routes fall back.
        for (String rejected : new String[] {"/api/x", "//host/x", null}) {
            // newIntent reaches the already running activity, the path a tap takes while the app
            // is open. API paths, protocol-relative paths and a missing route each come back as
            // /natureboard.
            controller.newIntent(tap("n2", rejected));
            assertEquals("/natureboard", pendingTap(bridge).getString("route"));
        }
    }

    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@fcm");
        // Arguments are key, value pairs; an odd count would run past the array.
        for (int index = 0; index < data.length; index += 2) builder.addData(data[index], data[index + 1]);
        return builder.build();
    }

    private Notification receive(RemoteMessage message) {
        // Returns the notification added by this message, or null when the count did not grow.
        int before = shadowOf(notifications).size();
        // A fresh service instance handles each message.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(message);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    @Test
    public void pushIsShownOnTheChannelItsDataPicks() {
        // Without POST_NOTIFICATIONS the push is not shown.
        assertEquals(null, receive(message("title", "T", "body", "B")));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // level alarm picks the alerts channel over the messages bucket, and unreadCount 250000 is
        // capped at 99999.
        Notification alarm = receive(message("title", "Frost", "body", "Cover the beds", "level", "alarm",
            "deliveryBucket", "messages", "unreadCount", "250000", "groupKey", "g1"));
        assertEquals("vellenia_alerts", alarm.getChannelId());
        assertEquals("Frost", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cover the beds", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(99999, alarm.number);
        assertEquals("vellenia_messages", receive(message("deliveryBucket", "messages", "groupKey", "g2")).getChannelId());
        assertEquals("vellenia_updates", receive(message("deliveryBucket", "product_updates", "groupKey", "g3")).getChannelId());
        // An unknown bucket falls to reminders, a negative count becomes 0, and a missing title
        // becomes VelleNia.
        Notification other = receive(message("deliveryBucket", "other", "unreadCount", "-3", "groupKey", "g4"));
        assertEquals("vellenia_reminders", other.getChannelId());
        assertEquals(0, other.number);
        assertEquals("VelleNia", other.extras.getString(Notification.EXTRA_TITLE));

        // The notification payload wins over the data payload, field by field.
        Bundle bundle = new Bundle();
        // The gcm.n. keys form the notification part of the message, while body sits only in the
        // data part.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "From notification");
        bundle.putString("body", "From data");
        bundle.putString("groupKey", "g5");
        Notification mixed = receive(new RemoteMessage(bundle));
        assertEquals("From notification", mixed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From data", mixed.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduledReminderIsShownByTheWorker() throws Exception {
        // The synchronous executor runs enqueued work inline, so the test driver can trigger it
        // without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bridge bridge = AppHarness.start().get().getBridge();

        assertEquals("Missing id", AppHarness.call(bridge, "NativeNotifications", "schedule",
            new JSObject().put("title", "Water")).error());
        // Due a minute ahead, so the work waits on its initial delay and nothing is shown yet.
        JSObject reminder = new JSObject().put("id", "r1").put("route", "/natureboard/tasks")
            .put("title", "Water the basil").put("body", "Bed 3").put("at", System.currentTimeMillis() + 60_000);
        AppHarness.call(bridge, "NativeNotifications", "schedule", reminder).result();
        // Unique work is named from the reminder id, so exactly one entry exists for r1.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vellenia_reminder_r1").get();
        assertEquals(1, work.size());
        assertEquals(0, shadowOf(notifications).size());

        // Marking the delay as met runs the worker now, which posts the reminder.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("vellenia_reminders", shown.getChannelId());
        assertEquals("Water the basil", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bed 3", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent carries the reminder's id and route under the same keys the tap test
        // sends.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("r1", tap.getStringExtra("notificationId"));
        assertEquals("/natureboard/tasks", tap.getStringExtra("route"));

        // Without an id the work fails; an unsafe route falls back to /natureboard.
        assertTrue(worker(new Data.Builder().putString("title", "x").build()) instanceof ListenableWorker.Result.Failure);
        worker(new Data.Builder().putString("id", "r2").putString("route", "/auth/login").build());
        // The worker posts under tag r2, with the id's hashCode as the notification number.
        Intent fallback = shadowOf(shadowOf(notifications).getNotification("r2", "r2".hashCode()).contentIntent).getSavedIntent();
        assertEquals("/natureboard", fallback.getStringExtra("route"));
    }

    private ListenableWorker.Result worker(Data input) {
        // Calls doWork directly, outside WorkManager, with the given input.
        return TestWorkerBuilder.from(app, LocalNotificationWorker.class, Executors.newSingleThreadExecutor())
            .setInputData(input).build().doWork();
    }
}
