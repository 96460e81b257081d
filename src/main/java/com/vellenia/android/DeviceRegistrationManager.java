/*
 * Keeps this device's push token registered with the scheduler service's devices endpoint. It
 * stores a per-install device id, the last token the server accepted, and the app version and
 * build at that sync in private SharedPreferences. Tokens come in through start() or onNewToken,
 * and registerDevice supplies a user context and forces a send; deactivateDevice sends the cached
 * token with isActive false. syncDeviceIfNeeded decides whether a send is due, and
 * sendDevicePayload posts JSON on one background thread with up to three attempts. A generation
 * counter, bumped on each register or deactivate, lets queued or retrying active sends detect they
 * were superseded.
 */
package com.vellenia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reached only through getInstance, so the token, context, generation and conflict state are
 * shared by every caller in the process.
 */
public class DeviceRegistrationManager {
    private static final String TAG = "VelleNiaFCM";
    // The system property vellenia.scheduler.url points runs and tests at another origin.
    private static final String SERVICE_URL =
        System.getProperty("vellenia.scheduler.url", "https://scheduler-service.example") + "/api/scheduler/devices";
    private static final String PREFS_NAME = "vellenia_device";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Token the server last accepted as active; it is compared in shouldSync and removed after a
     * successful deactivation, so the next active sync always sends.
     */
    private static final String KEY_LAST_SYNCED_TOKEN = "last_synced_fcm_token";
    /**
     * Version and build are saved with each successful active sync, so an app update can trigger a
     * resend of an unchanged token.
     */
    private static final String KEY_LAST_APP_VERSION = "last_app_version";
    private static final String KEY_LAST_APP_BUILD = "last_app_build";

    private static DeviceRegistrationManager instance;

    /**
     * Immutable pair; sendDevicePayload reads the reference once, so a later replacement does not
     * alter a send already queued.
     */
    private static class RegistrationContext {
        final String userId;
        final String authToken;

        RegistrationContext(String userId, String authToken) {
            this.userId = userId;
            this.authToken = authToken;
        }
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * A single thread runs sends one at a time in submission order, and callbacks fire on this
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until start, onNewToken or a fetch inside syncDeviceIfNeeded supplies a token.
     */
    private String latestKnownToken;
    private RegistrationContext currentContext;
    /**
     * Incremented by registerDevice and deactivateDevice; each send captures it and treats any
     * later change as supersession. It is volatile so the executor thread sees new values.
     */
    private volatile long registrationGeneration = 0L;
    /**
     * Persisted as registration_enabled and defaulting to true, so a deactivation survives a
     * restart and blocks automatic syncs until registerDevice runs again.
     */
    private volatile boolean registrationEnabled = true;
    /**
     * Set after a 409 that the policy could not resolve when nothing had been synced before; later
     * active sends ask blocks(generation, token) and fail without a request.
     */
    private PushRegistrationPolicy.UnprovenConflict unprovenConflict;

    private DeviceRegistrationManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.registrationEnabled = prefs.getBoolean("registration_enabled", true);
    }

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public static synchronized DeviceRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceRegistrationManager(context);
        }
        return instance;
    }

    public interface Callback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Requests the token asynchronously; a non-empty result goes through onNewToken, and a failure
     * is only logged because there is no callback here.
     */
    public void start() {
        Log.d(TAG, "start: requesting initial FCM token");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                Log.d(TAG, "FCM token available");
                if (token != null && !token.isEmpty()) {
                    onNewToken(token);
                }
            } else {
                Log.w(TAG, "start: FCM token fetch failed");
            }
        });
    }

    /**
     * Runs an unforced sync with no callback, so an already synced, unchanged token sends nothing.
     */
    public void onNewToken(String token) {
        Log.d(TAG, "FCM token available");
        this.latestKnownToken = token;
        syncDeviceIfNeeded(false, null);
    }

    /**
     * The generation bump and new context are set under the instance lock, the same lock the
     * success path holds before saving, and the send is forced regardless of shouldSync.
     */
    public void registerDevice(String userId, String authToken, Callback callback) {
        Log.d(TAG, "registerDevice: authenticated registration requested");
        registrationEnabled = true;
        synchronized (this) {
            registrationGeneration++;
            prefs.edit().putBoolean("registration_enabled", true).apply();
            currentContext = new RegistrationContext(userId, authToken);
        }
        syncDeviceIfNeeded(true, callback);
    }

    /**
     * Disabling and bumping the generation first makes any active send still queued or sleeping
     * stop with Registration superseded. Without a cached token it fails rather than fetching one.
     */
    public void deactivateDevice(String authToken, Callback callback) {
        Log.d(TAG, "deactivateDevice: authToken=" + (authToken == null ? "null" : "provided"));
        registrationEnabled = false;
        registrationGeneration++;
        prefs.edit().putBoolean("registration_enabled", false).apply();

        if (latestKnownToken == null || latestKnownToken.isEmpty()) {
            Log.w(TAG, "deactivateDevice: missing FCM token");
            if (callback != null) {
                callback.onError("Missing FCM token");
            }
            return;
        }

        // A non-empty authToken replaces the context but keeps the earlier userId, or an empty
        // string when none was set; a null or empty one leaves the context as it is.
        if (authToken != null && !authToken.isEmpty()) {
            String userId = currentContext != null ? currentContext.userId : "";
            currentContext = new RegistrationContext(userId, authToken);
        }

        // With isActive false, the supersession, session and conflict checks in sendDevicePayload
        // are skipped and the register policy is used.
        sendDevicePayload(latestKnownToken, false, false, callback);
    }

    /**
     * JSON errors are swallowed, so a partly filled object can be returned; calling this may
     * create and persist a device id.
     */
    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("deviceId", getOrCreateDeviceId());
            status.put("hasFcmToken", latestKnownToken != null && !latestKnownToken.isEmpty());
            status.put("fcmToken", latestKnownToken);
            status.put("lastSyncedToken", prefs.getString(KEY_LAST_SYNCED_TOKEN, null));
            status.put("userId", currentContext != null ? currentContext.userId : null);
            status.put("platform", "android");
            status.put("appVersion", getAppVersion());
            status.put("buildNumber", getAppBuild());
            status.put("supportsGoogleAuthHandoff", true);
        } catch (Exception ignored) {
        }
        return status;
    }

    /**
     * Disabled registration fails at once; forceSync bypasses the shouldSync comparison but not
     * the disabled check.
     */
    private void syncDeviceIfNeeded(boolean forceSync, Callback callback) {
        if (!registrationEnabled) {
            if (callback != null) {
                callback.onError("Push registration is inactive");
            }
            return;
        }

        // With no cached token, a fetch starts and this call returns; the sync decision is made
        // again in the listener, and without a callback any fetch failure is silent.
        if (latestKnownToken == null || latestKnownToken.isEmpty()) {
            Log.d(TAG, "syncDeviceIfNeeded: no cached token, fetching");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Log.d(TAG, "FCM token available");
                    if (token != null && !token.isEmpty()) {
                        latestKnownToken = token;
                        if (forceSync || shouldSync(token)) {
                            sendDevicePayload(token, true, forceSync, callback);
                        } else if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        Log.w(TAG, "syncDeviceIfNeeded: fetched empty token");
                        callback.onError("Missing FCM token");
                    }
                } else if (callback != null) {
                    Log.w(TAG, "syncDeviceIfNeeded: token fetch failed");
                    callback.onError("Failed to fetch FCM token");
                }
            });
            return;
        }

        if (forceSync || shouldSync(latestKnownToken)) {
            Log.d(TAG, "FCM token available");
            sendDevicePayload(latestKnownToken, true, forceSync, callback);
        } else {
            Log.d(TAG, "syncDeviceIfNeeded: token already synced, skipping");
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * A sync is due when nothing was synced, the token differs, or the token matches but the app
     * changed. Example: stored token A, current token A, stored build 41, current build 42 gives
     * true.
     */
    private boolean shouldSync(String token) {
        String lastToken = prefs.getString(KEY_LAST_SYNCED_TOKEN, null);
        if (lastToken == null) {
            Log.d(TAG, "shouldSync: no last token stored");
            return true;
        }
        if (!lastToken.equals(token)) {
            Log.d(TAG, "shouldSync: token changed");
            return true;
        }
        boolean refresh = shouldForceTokenRefresh();
        Log.d(TAG, "shouldSync: token unchanged, refresh=" + refresh);
        return refresh;
    }

    /**
     * On the first check, with neither value saved, it records the current version and build and
     * returns false, so a fresh install is not treated as an update.
     */
    private boolean shouldForceTokenRefresh() {
        String currentVersion = getAppVersion();
        String currentBuild = getAppBuild();
        String lastVersion = prefs.getString(KEY_LAST_APP_VERSION, null);
        String lastBuild = prefs.getString(KEY_LAST_APP_BUILD, null);

        if (lastVersion == null && lastBuild == null) {
            prefs.edit()
                    .putString(KEY_LAST_APP_VERSION, currentVersion)
                    .putString(KEY_LAST_APP_BUILD, currentBuild)
                    .apply();
            return false;
        }

        // A key missing on its own is skipped: if only lastBuild is null, only the version is
        // compared.
        boolean changed = (lastVersion != null && !lastVersion.equals(currentVersion))
                || (lastBuild != null && !lastBuild.equals(currentBuild));
        if (changed) {
            Log.d(TAG, "shouldForceTokenRefresh: app version/build changed");
        }
        return changed;
    }

    /**
     * Context, generation and the WebView session cookie for the service URL are captured on the
     * caller's thread; the request itself runs on the executor.
     */
    private void sendDevicePayload(String token, boolean isActive, boolean forceSync, Callback callback) {
        final RegistrationContext context = currentContext;
        final long generation = registrationGeneration;
        final String cookie = CookieManager.getInstance().getCookie(SERVICE_URL);

        executor.execute(() -> {
            // Checked once here and again before each attempt, since a register or deactivate can
            // happen while this job waits in the queue or sleeps.
            if (isActive && (!registrationEnabled || generation != registrationGeneration)) {
                if (callback != null) callback.onError("Registration superseded");
                return;
            }
            // An active send with a user context requires a session cookie; without a context it
            // goes ahead with no cookie.
            if (isActive && context != null && (cookie == null || cookie.isEmpty())) {
                if (callback != null) callback.onError("Authenticated session required");
                return;
            }
            if (isActive) {
                PushRegistrationPolicy.UnprovenConflict conflict = unprovenConflict;
                if (conflict != null && conflict.blocks(generation, token)) {
                    if (callback != null) callback.onError("Server responded with status 409");
                    return;
                }
            }
            // lastSynced is read once per job and used both to build the policy and in
            // afterConflict; forceSync only reaches the policy when a user context exists.
            String lastSynced = prefs.getString(KEY_LAST_SYNCED_TOKEN, null);
            PushRegistrationPolicy policy = isActive
                    ? PushRegistrationPolicy.sync(token, lastSynced, forceSync && context != null)
                    : PushRegistrationPolicy.register();
            // At most three counted attempts, 0 through 2; each branch in the body ends the job
            // with return unless it retries.
            for (int attempt = 0; attempt < 3; ) {
                if (isActive && (!registrationEnabled || generation != registrationGeneration)) {
                    if (callback != null) callback.onError("Registration superseded");
                    return;
                }
                HttpURLConnection connection = null;
                boolean retryable = false;
                String error = "Device registration failed";
                try {
                    connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
                    connection.setRequestMethod(policy.method());
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    // Redirects are not followed, so a 3xx arrives as a status and ends the job as
                    // a non-retryable error.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // A new request id is generated on every attempt.
                    connection.setRequestProperty("x-request-id", UUID.randomUUID().toString());

                    String deviceId = getOrCreateDeviceId();
                    JSONObject payload = new JSONObject();
                    payload.put("platform", "android");
                    payload.put("deviceId", deviceId);
                    payload.put("fcmToken", token);
                    payload.put("isActive", isActive);
                    payload.put("appVersion", getAppVersion());
                    payload.put("buildNumber", getAppBuild());
                    // The base fields are filled first so the policy can build its payload from
                    // them.
                    payload = policy.payload(deviceId, token, payload);

                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        // Preferences change only while the generation is unchanged, so a send
                        // overtaken by a register or deactivate still reports success to its
                        // callback but saves nothing. Active success records token, version and
                        // build; deactivation success drops the context and the last synced token.
                        synchronized (DeviceRegistrationManager.this) {
                            if (generation == registrationGeneration) {
                                if (isActive) {
                                    prefs.edit()
                                            .putString(KEY_LAST_SYNCED_TOKEN, token)
                                            .putString(KEY_LAST_APP_VERSION, getAppVersion())
                                            .putString(KEY_LAST_APP_BUILD, getAppBuild())
                                            .apply();
                                } else {
                                    currentContext = null;
                                    prefs.edit().remove(KEY_LAST_SYNCED_TOKEN).apply();
                                }
                            }
                        }
                        if (callback != null) callback.onSuccess();
                        return;
                    }

                    error = "Server responded with status " + status;
                    // A 409 on an active send lets the policy pick a follow-up policy from
                    // lastSynced; with none, the job stops.
                    if (isActive && status == 409) {
                        PushRegistrationPolicy unproven = policy.afterConflict(lastSynced);
                        if (unproven != null) {
                            // Retry right away with the conflict policy, without using up an attempt
                            policy = unproven;
                            continue;
                        } else {
                            // The conflict is remembered only when no token had been synced, keyed
                            // by this generation and token for later blocks checks.
                            if (lastSynced == null) {
                                unprovenConflict = new PushRegistrationPolicy.UnprovenConflict(
                                        generation,
                                        token
                                );
                            }
                            Log.w(TAG, "registration_sync: proof_conflict_stopped");
                        }
                    } else {
                        // Only 5xx responses are retried; 3xx, 4xx and a stopped 409 end the job
                        // with the status message.
                        retryable = status >= 500 && status < 600;
                    }
                } catch (IOException ignored) {
                    // Connection failures and timeouts raise IOException and are retried.
                    retryable = true;
                } catch (Exception ignored) {
                    // JSON and other non-I/O failures are not retried and report the generic
                    // message.
                    retryable = false;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Failure is reported after a non-retryable error or after the third attempt.
                if (!retryable || attempt == 2) {
                    if (callback != null) callback.onError(error);
                    return;
                }

                try {
                    // Backoff doubles: 1000 ms after attempt 0 and 2000 ms after attempt 1; an
                    // interrupt restores the flag and ends the job.
                    Thread.sleep(1000L << attempt);
                    attempt++;
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    if (callback != null) callback.onError("Registration interrupted");
                    return;
                }
            }
        });
    }

    /**
     * The random UUID is generated on first need and persisted; apply writes asynchronously, but
     * the value is returned at once.
     */
    private String getOrCreateDeviceId() {
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Returns "0" when versionName is null or the package lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * From API 28 on it uses the long version code; earlier releases read the int versionCode. A
     * failed lookup returns "0".
     */
    private String getAppBuild() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(info.getLongVersionCode());
            }
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
