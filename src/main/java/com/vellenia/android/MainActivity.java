/*
 * Hosts the Capacitor web app and keeps a launch overlay over it until the loaded page marks
 * itself ready, switching the overlay to a retry state when loading stalls or fails. Each document
 * load bumps a generation counter, records the URL and arms a 20-second timeout. The bridge's
 * WebView client restarts this on page start, polls readiness after commit, and shows recovery on
 * matching main-frame errors, 5xx responses or renderer death. A static weak reference lets
 * notifyPushReceived reach the live instance, and notification-tap intents are forwarded to the
 * page as DOM events.
 */
package com.vellenia.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final long LOAD_TIMEOUT_MS = 20_000L;
    /**
     * Poll interval while the overlay is in its normal state; polling slows to 1 second once the
     * retry button is shown.
     */
    private static final long READINESS_CHECK_MS = 250L;
    /**
     * Readiness polls stop this long after a commit, e.g. commit at uptime 5000 ms gives a
     * deadline of 95000 ms.
     */
    private static final long LATE_READINESS_WINDOW_MS = 90_000L;
    /**
     * Weak so the static slot never keeps a destroyed activity alive; onDestroy clears it only if
     * it still points at that instance.
     */
    private static WeakReference<MainActivity> notificationActivity = new WeakReference<>(null);

    /**
     * One main-thread handler owns every timer, so removeCallbacksAndMessages(null) cancels the
     * load timeout and any pending readiness poll together.
     */
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so removeCallbacks can cancel exactly this timeout and leave polls
     * running.
     */
    private final Runnable launchTimeout = this::showLaunchRecovery;
    private View launchOverlay;
    /**
     * Incremented per load; each poll carries the value it started with and stops once it no
     * longer matches, so callbacks from a superseded page are ignored.
     */
    private int navigationGeneration;
    private String navigationUrl;
    private boolean waitingForApp;
    /**
     * Once set, the WebView has been destroyed and only recreate() can recover.
     */
    private boolean rendererGone;

    /**
     * Runs the dispatch on the UI thread and does nothing when no activity is registered, the
     * renderer is gone or the bridge is absent.
     */
    public static void notifyPushReceived() {
        MainActivity activity = notificationActivity.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.rendererGone || activity.getBridge() == null) return;
            activity.getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('nb-native-notification-received'))", null
            );
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        notificationActivity = new WeakReference<>(this);
        FcmService.ensureChannels(this);
        handleNotificationTap(getIntent());
        // The overlay and timeout start before the custom client exists, covering the first load
        // of the app URL.
        showLaunchOverlay();
        beginDocumentLoad(bridge == null ? null : bridge.getAppUrl());
        if (bridge != null) {
            // Hide the WebView's own scrollbars.
            bridge.getWebView().setVerticalScrollBarEnabled(false);
            bridge.getWebView().setHorizontalScrollBarEnabled(false);
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including reloads and in-app navigations, restarts the wait
                // with a new generation.
                beginDocumentLoad(url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Polling starts only when the committed URL is the WebView's current URL, so a
                // commit from an outdated navigation does not begin polling.
                if (url != null && url.equals(view.getUrl())) {
                    checkAppReady(view, navigationGeneration, SystemClock.uptimeMillis() + LATE_READINESS_WINDOW_MS);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main-frame request for the URL being waited on triggers
                // recovery; subresource errors are left to the page.
                if (waitingForApp && !rendererGone && request.isForMainFrame()
                        && request.getUrl().toString().equals(navigationUrl)) showLaunchRecovery();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                // Only status 500 and above counts; a 404 page keeps waiting for readiness or the
                // timeout.
                if (waitingForApp && !rendererGone && request.isForMainFrame() && response.getStatusCode() >= 500
                        && request.getUrl().toString().equals(navigationUrl)) showLaunchRecovery();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                rendererGone = true;
                waitingForApp = false;
                launchHandler.removeCallbacksAndMessages(null);
                // The dead WebView is detached and destroyed; returning true tells the system the
                // crash was handled so the app process is not killed.
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                showLaunchRecovery();
                return true;
            }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest intent.
        setIntent(intent);
        handleNotificationTap(intent);
    }

    private void handleNotificationTap(Intent intent) {
        if (intent == null || !intent.hasExtra("notificationId")) return;

        String route = NotificationRoute.validate(intent.getStringExtra("route"));
        // When validation yields null, taps open the default route.
        if (route == null) route = "/natureboard";
        JSONObject detail = new JSONObject();
        try {
            detail.put("route", route);
            detail.put("notificationId", intent.getStringExtra("notificationId"));
            NativeNotificationState.set(detail);

            // Removing the extra makes the guard above skip this intent if it is handled again.
            intent.removeExtra("notificationId");

            if (!rendererGone && bridge != null && bridge.getWebView() != null) {
                // JSONObject output is a valid JavaScript object literal, so route and id arrive
                // escaped inside the event detail.
                String script = "window.dispatchEvent(new CustomEvent('nb-native-notification-tap',{detail:"
                    + detail.toString() + "}));";
                bridge.getWebView().evaluateJavascript(script, null);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes in-flight readiness callbacks return without scheduling another
        // poll.
        waitingForApp = false;
        launchHandler.removeCallbacksAndMessages(null);
        launchOverlay = null;
        if (notificationActivity.get() == this) notificationActivity.clear();
        super.onDestroy();
    }

    private void beginDocumentLoad(String url) {
        navigationGeneration += 1;
        navigationUrl = url;
        waitingForApp = true;
        // Drops the previous load's timeout and polls before arming the new timeout.
        launchHandler.removeCallbacksAndMessages(null);
        launchHandler.postDelayed(launchTimeout, LOAD_TIMEOUT_MS);
    }

    private void checkAppReady(WebView view, int generation, long deadline) {
        if (!waitingForApp || generation != navigationGeneration || rendererGone
                || SystemClock.uptimeMillis() >= deadline) return;

        // The script is true only when the page is on the app URL's origin and the root element
        // carries data-vellenia-app-ready="1"; evaluateJavascript reports that as the string
        // "true".
        String expectedOrigin = JSONObject.quote(bridge.getAppUrl());
        view.evaluateJavascript(
            "location.origin === new URL(" + expectedOrigin + ").origin"
                + " && document.documentElement.dataset.velleniaAppReady === '1'",
            result -> {
                // Rechecked because a new load or renderer death can happen while the script runs.
                if (!waitingForApp || generation != navigationGeneration || rendererGone) {
                    return;
                }
                if ("true".equals(result)) {
                    dismissLaunchOverlay();
                    return;
                }
                // Polling continues behind the retry state until the deadline, so a page that
                // becomes ready late still removes the overlay.
                long delay = launchOverlay != null
                    && launchOverlay.findViewById(R.id.vellenia_launch_retry).isShown()
                    ? 1_000L : READINESS_CHECK_MS;
                launchHandler.postDelayed(() -> checkAppReady(view, generation, deadline), delay);
            }
        );
    }

    private void showLaunchOverlay() {
        // Never adds a second overlay.
        if (launchOverlay != null) return;
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;
        // Inflated without attaching, then added last so it draws above the existing content.
        launchOverlay = LayoutInflater.from(this).inflate(R.layout.vellenia_launch_overlay, content, false);
        content.addView(launchOverlay);
        launchOverlay.findViewById(R.id.vellenia_launch_retry).setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            ((TextView) launchOverlay.findViewById(R.id.vellenia_launch_subtitle))
                .setText(R.string.vellenia_launch_tagline);
            // A destroyed WebView cannot reload, so the whole activity is recreated.
            if (rendererGone || bridge == null) {
                recreate();
                return;
            }
            String currentUrl = bridge.getWebView().getUrl();
            // Restarts the wait before loading; onPageStarted will restart it again with the real
            // URL.
            beginDocumentLoad(currentUrl == null ? bridge.getAppUrl() : currentUrl);
            if (currentUrl == null) bridge.getWebView().loadUrl(bridge.getAppUrl());
            else bridge.getWebView().reload();
        });
    }

    private void showLaunchRecovery() {
        // Cancels only the timeout; pending polls keep running.
        launchHandler.removeCallbacks(launchTimeout);
        showLaunchOverlay();
        if (launchOverlay == null) return;
        ((TextView) launchOverlay.findViewById(R.id.vellenia_launch_subtitle)).setText(R.string.vellenia_launch_waiting);
        launchOverlay.findViewById(R.id.vellenia_launch_retry).setVisibility(View.VISIBLE);
    }

    private void dismissLaunchOverlay() {
        // Clearing the flag and the handler ends both the timeout and polling.
        waitingForApp = false;
        launchHandler.removeCallbacksAndMessages(null);
        if (launchOverlay == null) return;
        if (launchOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) launchOverlay.getParent()).removeView(launchOverlay);
        }
        launchOverlay = null;
    }
}
