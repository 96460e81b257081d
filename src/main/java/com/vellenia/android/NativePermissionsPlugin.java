/*
 * Reports and requests Android runtime permissions for permission keys sent from JavaScript,
 * answering with a map from each key to one of "granted", "blocked", "denied", "prompt" or
 * "unsupported". status builds that map at once. request moves to the UI thread, collects the
 * plugin aliases of permissions not yet granted, marks each such key as asked in shared
 * preferences, and starts a single alias request whose callback answers with a fresh status map.
 * Only one request may be in flight: pendingCall and pendingPermissionKeys hold it until the
 * callback, a launch failure or destruction of the plugin clears them.
 */
package com.vellenia.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The aliases declared here are the names requestPermissionForAliases accepts; key "bluetooth" has
 * no alias of its own and is mapped to one of the two bluetooth/location aliases by
 * permissionAlias.
 */
@CapacitorPlugin(
    name = "NativePermissions",
    permissions = {
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
        @Permission(alias = "bluetoothModern", strings = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "locationLegacy", strings = Manifest.permission.ACCESS_FINE_LOCATION)
    }
)
public class NativePermissionsPlugin extends Plugin {
    // Together with PREF_PREFIX this gives boolean flags such as "requested_camera", set once a
    // request has included that key; getPermissionStatus uses them to tell a never-asked
    // permission from one the user has refused.
    private static final String PREFS_NAME = "vellenia_permissions";
    private static final String PREF_PREFIX = "requested_";

    // Non-null only while a permission dialog is outstanding; requestOnMain rejects new requests
    // with PERMISSION_REQUEST_BUSY while it is set.
    private PluginCall pendingCall;
    private List<String> pendingPermissionKeys;

    @PluginMethod
    public void status(final PluginCall call) {
        call.resolve(buildStatusMap(getPermissionKeys(call)));
    }

    @PluginMethod
    public void request(final PluginCall call) {
        // The busy check and the pending fields are read and written here on the UI thread.
        getActivity().runOnUiThread(() -> requestOnMain(call));
    }

    private void requestOnMain(final PluginCall call) {
        if (pendingCall != null) {
            call.reject("PERMISSION_REQUEST_BUSY");
            return;
        }

        List<String> keys = getPermissionKeys(call);
        List<String> aliases = new ArrayList<>();
        // Each alias is added once even when a key maps to several permissions, so on Android S
        // and later "bluetooth" with both scan and connect missing yields the single alias
        // "bluetoothModern". Keys with no permissions, such as "photos", never reach the request.
        // Keys are marked as asked before the dialog appears.
        for (String key : keys) {
            for (String permission : permissionsFor(key)) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED
                    && !aliases.contains(permissionAlias(key))) {
                    aliases.add(permissionAlias(key));
                    markRequested(key);
                }
            }
        }

        // With everything already granted, no dialog is shown and the caller gets the current
        // statuses straight away.
        if (aliases.isEmpty()) {
            call.resolve(buildStatusMap(keys));
            return;
        }

        pendingCall = call;
        pendingPermissionKeys = keys;
        try {
            requestPermissionForAliases(aliases.toArray(new String[0]), call, "permissionsResult");
        } catch (RuntimeException error) {
            pendingCall = null;
            pendingPermissionKeys = null;
            call.reject("PERMISSION_REQUEST_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void openSettings(final PluginCall call) {
        // Opens this app's details screen in system settings; the call resolves as soon as the
        // activity is started, not when the user returns.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    @PermissionCallback
    private void permissionsResult(final PluginCall call) {
        // Callbacks for any call other than the tracked one, or arriving after handleOnDestroy
        // cleared the state, are ignored.
        if (pendingCall != call || pendingPermissionKeys == null) {
            return;
        }

        // Statuses are read after the dialog, and the asked flags were already stored, so a
        // refused key reports "denied" or "blocked" rather than "prompt".
        JSObject result = buildStatusMap(pendingPermissionKeys);
        pendingCall = null;
        pendingPermissionKeys = null;
        call.resolve(result);
    }

    // Chooses the bluetooth alias by SDK level to match the permissions permissionsFor returns;
    // every other key is used as its own alias name.
    private String permissionAlias(final String key) {
        if (key.equals("bluetooth")) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetoothModern" : "locationLegacy";
        }
        return key;
    }

    // Non-string array entries are dropped; a missing or empty array, or one whose conversion
    // throws, falls back to camera, microphone, photos and notifications. Duplicate keys are kept
    // and simply overwrite one another in the status map.
    private List<String> getPermissionKeys(final PluginCall call) {
        JSArray array = call.getArray("permissions");
        List<String> keys = new ArrayList<>();
        if (array != null) {
            try {
                for (Object item : array.toList()) {
                    if (item instanceof String) {
                        keys.add((String) item);
                    }
                }
            } catch (JSONException ignored) { }
        }
        if (keys.isEmpty()) {
            keys.add("camera");
            keys.add("microphone");
            keys.add("photos");
            keys.add("notifications");
        }
        return keys;
    }

    private JSObject buildStatusMap(final List<String> keys) {
        JSObject result = new JSObject();
        for (String key : keys) {
            result.put(key, getPermissionStatus(key));
        }
        return result;
    }

    // Below Android 13 notifications have no runtime permission, so the status comes only from
    // whether the app's notifications are enabled.
    private String getPermissionStatus(final String key) {
        if (key.equals("photos")) {
            return "granted";
        }

        List<String> permissions = permissionsFor(key);
        if (key.equals("notifications") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "blocked";
        }
        if (permissions.isEmpty()) {
            return "unsupported";
        }

        // A key counts as granted only if all of its permissions are granted, and granted
        // notifications still report "blocked" when the user has turned them off.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            if (key.equals("notifications") && !NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                return "blocked";
            }
            return "granted";
        }

        // Only the first permission is checked for a rationale. Example: camera refused once gives
        // asked = true and rationale = true, so "denied"; after the user blocks further prompts
        // the rationale turns false and the result is "blocked".
        String permission = permissions.get(0);
        boolean requested = wasRequested(key);
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
        if (!requested) {
            return "prompt";
        }
        return shouldShowRationale ? "denied" : "blocked";
    }

    // Maps a key to the manifest permissions it needs on the running SDK; unknown keys, including
    // "photos", get an empty list, which getPermissionStatus reports as "unsupported".
    private List<String> permissionsFor(final String key) {
        switch (key) {
            case "camera":
                return Collections.singletonList(Manifest.permission.CAMERA);
            case "microphone":
                return Collections.singletonList(Manifest.permission.RECORD_AUDIO);
            case "notifications":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS)
                    : Collections.emptyList();
            case "bluetooth":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
                }
                return Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
            default:
                return Collections.emptyList();
        }
    }

    // Rejecting here keeps a JavaScript caller from waiting forever on a dialog whose result will
    // not arrive.
    @Override
    protected void handleOnDestroy() {
        if (pendingCall != null) {
            pendingCall.reject("PERMISSION_REQUEST_CANCELLED");
        }
        pendingCall = null;
        pendingPermissionKeys = null;
    }

    // apply writes the flag asynchronously; the flag is never cleared here, so a key stays marked
    // as asked from then on.
    private void markRequested(final String key) {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_PREFIX + key, true).apply();
    }

    private boolean wasRequested(final String key) {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_PREFIX + key, false);
    }
}
