/*
 * Drives the NativePermissions plugin through the Capacitor bridge of a Robolectric MainActivity,
 * with shadows holding the system's permission state. setUp gives each test a fresh activity and
 * bridge. call() sends an optional "permissions" list, and answer() plays the system dialog's
 * reply back into the activity once the plugin has asked. The tests cover the default and per-key
 * status, the request flow with its busy, denied and blocked outcomes, and the settings intent.
 */
package com.vellenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** NativePermissions' jobs through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativePermissionsTest {
    private Application app;
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = AppHarness.start().get();
        bridge = activity.getBridge();
    }

    /**
     * With no keys the "permissions" field is left out entirely, and status then reports its
     * default set.
     */
    private AppHarness.Call call(String method, String... keys) {
        JSObject data = new JSObject();
        if (keys.length > 0) data.put("permissions", new JSArray(Arrays.asList(keys)));
        return AppHarness.call(bridge, "NativePermissions", method, data);
    }

    /** Delivers the system's answer to the last request as the activity receives it. */
    private void answer(String... granted) {
        // Needs a request already recorded by the shadow; with none this is null and the loop
        // below fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index += 1) {
            boolean yes = Arrays.asList(granted).contains(request.requestedPermissions[index]);
            results[index] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Grants also go into the shadow package state, so permission checks made after the
            // reply see them.
            if (yes) shadowOf(app).grantPermissions(request.requestedPermissions[index]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void statusReadsEachKey() {
        JSObject defaults = call("status").result();
        assertEquals("{\"camera\":\"prompt\",\"microphone\":\"prompt\",\"photos\":\"granted\",\"notifications\":\"prompt\"}",
            defaults.toString());
        // Only BLUETOOTH_SCAN is granted, yet bluetooth still reads prompt; an unknown key such as
        // contacts reads unsupported.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN);
        JSObject some = call("status", "camera", "bluetooth", "contacts").result();
        assertEquals("granted", some.getString("camera"));
        assertEquals("prompt", some.getString("bluetooth"));
        assertEquals("unsupported", some.getString("contacts"));
    }

    @Test
    public void requestAsksOnceAndResolvesWithTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("granted", call("request", "camera").result().getString("camera"));
        // A key that is already granted resolves without asking the system, so no request is
        // recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AppHarness.Call request = call("request", "microphone", "bluetooth", "notifications");
        // The request is posted asynchronously; the set check then shows that bluetooth asks for
        // both scan and connect.
        AppHarness.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)),
            new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
        // While one request waits for its answer, a second one is refused rather than queued.
        assertEquals("PERMISSION_REQUEST_BUSY", call("request", "camera", "microphone").error());

        // A refusal with a rationale to show maps to denied; a refusal without one, as for
        // notifications here, maps to blocked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        JSObject statuses = request.result();
        assertEquals("denied", statuses.getString("microphone"));
        assertEquals("granted", statuses.getString("bluetooth"));
        assertEquals("blocked", statuses.getString("notifications"));
    }

    @Test
    public void openSettingsShowsTheAppDetails() {
        assertEquals(true, call("openSettings").result().getBool("ok"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.vellenia.android"), intent.getData());
    }
}
