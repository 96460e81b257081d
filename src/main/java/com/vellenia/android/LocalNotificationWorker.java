/*
 * Posts one local reminder notification from the work input data (id, title, body, route) when
 * this work runs. Tapping it opens the app's launch activity with the notification id and route.
 */
package com.vellenia.android;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class LocalNotificationWorker extends Worker {
    public LocalNotificationWorker(@NonNull final Context context, @NonNull final WorkerParameters parameters) { super(context, parameters); }
    @NonNull @Override public Result doWork() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return Result.success();
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return Result.success();
        NativeNotificationsPlugin.ensureChannel(context);
        String id = getInputData().getString("id");
        String route = NotificationRoute.validate(getInputData().getString("route"));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent or an id the work fails, since the id keys both the pending
        // intent and the posted notification.
        if (intent == null || id == null) return Result.failure();
        // A route that NotificationRoute.validate turns into null falls back to /natureboard.
        intent.putExtra("notificationId", id).putExtra("route", route == null ? "/natureboard" : route);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "vellenia_reminders")
            .setSmallIcon(com.vellenia.android.nativeplugins.R.drawable.ic_notification).setContentTitle(getInputData().getString("title"))
            .setContentText(getInputData().getString("body")).setContentIntent(pending).setAutoCancel(true);
        // The id is the tag and its hashCode the number, so running again with the same id
        // replaces the earlier notification instead of adding one.
        try { NotificationManagerCompat.from(context).notify(id, id.hashCode(), builder.build()); }
        catch (SecurityException ignored) {}
        return Result.success();
    }
}
