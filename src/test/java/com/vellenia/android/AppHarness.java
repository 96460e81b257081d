/*
 * Boots MainActivity under Robolectric and calls Capacitor plugin methods the way the web app
 * would. start() reports a WebView package and runs the activity through setup(), so the bridge
 * exists once it returns. call() builds a PluginCall whose answers land in a Call, a
 * MessageHandler that records them. waitFor() idles the main looper between checks, so work the
 * plugins post there runs while a test waits; Call.result() and Call.error() rely on it to block
 * until the first answer.
 */
package com.vellenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the manifest declares it and calls plugins as the web app does. */
final class AppHarness {
    /**
     * Shared by every Call in the process, so each PluginCall gets its own callback id: cb1, cb2
     * and so on.
     */
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    private AppHarness() {}

    static ActivityController<MainActivity> start() {
        return start(null);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // The WebView package is set before the activity is built, so it is already in place when
        // the activity's WebView is created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Call call(Bridge bridge, String pluginId, String method, JSObject data) {
        Call call = new Call(bridge, pluginId, method, data);
        // Dispatches by plugin id and method name, as a message from the web app would. The answer
        // comes later through the Call's sendResponseMessage.
        bridge.callPluginMethod(pluginId, method, call.pluginCall);
        return call;
    }

    /** Idles the main looper until the condition holds, for at most thirty seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline counts wall-clock time, not looper time, which idle() may move on.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Runs the tasks due on the main looper. The short sleep gives work on other threads
            // time to move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** One plugin call; its responses arrive as the web app would receive them. */
    static final class Call extends MessageHandler {
        final PluginCall pluginCall;
        /**
         * Copy-on-write lists, because answers may be added from another thread while waitFor
         * reads them from the test thread.
         */
        final List<JSObject> results = new CopyOnWriteArrayList<>();
        final List<JSObject> errors = new CopyOnWriteArrayList<>();

        Call(Bridge bridge, String pluginId, String method, JSObject data) {
            super(bridge, bridge.getWebView(), null);
            pluginCall = new PluginCall(this, pluginId, "cb" + CALLBACKS.incrementAndGet(), method, data);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                // A rejection goes into errors. A resolve with no data is stored as an empty
                // object, so results is not empty even after a bare resolve such as stopScan's.
                if (error != null) errors.add(new JSObject(error.toString()));
                else results.add(success == null ? new JSObject() : new JSObject(success.toString()));
            } catch (JSONException exception) {
                throw new AssertionError(exception);
            }
        }

        /** Waits for the first answer: the result, or throws with the error. */
        JSObject result() {
            waitFor(() -> !results.isEmpty() || !errors.isEmpty());
            // Only the first answer counts. If the call was rejected, the test fails and the
            // message includes the rejection payload.
            if (!errors.isEmpty()) throw new AssertionError("rejected: " + errors.get(0));
            return results.get(0);
        }

        /** Waits for the first answer and returns the rejection's message. */
        String error() {
            waitFor(() -> !results.isEmpty() || !errors.isEmpty());
            if (errors.isEmpty()) throw new AssertionError("resolved: " + results.get(0));
            // Tests compare this message with codes such as DISCOVERY_UNAUTHORIZED or
            // ONBOARDING_SCAN_AGAIN.
            return errors.get(0).getString("message");
        }
    }
}
