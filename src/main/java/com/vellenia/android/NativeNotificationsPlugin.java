package com.vellenia.android;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local reminders, the stored notification tap, and the web app's push registration of this
 * device.
 */
@CapacitorPlugin(name = "NativeNotifications")
public class NativeNotificationsPlugin extends Plugin {

    /**
     * The reminders channel is one of the channels FcmService creates.
     */
    static void ensureChannel(final Context context) {
        FcmService.ensureChannels(context);
    }

    /**
     * Shows a reminder at the epoch millisecond "at" (at once when missing or past). Work is
     * unique by id, so a reminder rescheduled under the same id replaces the earlier one.
     */
    @PluginMethod
    public void schedule(final PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.isEmpty()) {
            call.reject("Missing id");
            return;
        }
        long delay = Math.max(0L, call.getLong("at", 0L) - System.currentTimeMillis());
        Data input = new Data.Builder()
            .putString("id", id)
            .putString("route", call.getString("route"))
            .putString("title", call.getString("title"))
            .putString("body", call.getString("body"))
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(input)
            .build();
        WorkManager.getInstance(getContext())
            .enqueueUniqueWork("vellenia_reminder_" + id, ExistingWorkPolicy.REPLACE, request);
        call.resolve();
    }

    /**
     * Returns the latest tap detail once; resolves empty when there is none.
     */
    @PluginMethod
    public void getPendingTap(final PluginCall call) {
        JSONObject detail = NativeNotificationState.take();
        if (detail == null) {
            call.resolve();
            return;
        }
        try {
            call.resolve(JSObject.fromJSONObject(detail));
        } catch (JSONException error) {
            call.reject(error.getMessage());
        }
    }

    @PluginMethod
    public void registerDevice(final PluginCall call) {
        DeviceRegistrationManager.getInstance(getContext())
            .registerDevice(call.getString("userId"), call.getString("authToken"), settle(call));
    }

    @PluginMethod
    public void deactivateDevice(final PluginCall call) {
        DeviceRegistrationManager.getInstance(getContext()).deactivateDevice(call.getString("authToken"), settle(call));
    }

    @PluginMethod
    public void getRegistrationStatus(final PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(DeviceRegistrationManager.getInstance(getContext()).getStatus()));
        } catch (JSONException error) {
            call.reject(error.getMessage());
        }
    }

    private DeviceRegistrationManager.Callback settle(final PluginCall call) {
        return new DeviceRegistrationManager.Callback() {
            @Override
            public void onSuccess() {
                call.resolve();
            }

            @Override
            public void onError(String error) {
                call.reject(error);
            }
        };
    }
}
