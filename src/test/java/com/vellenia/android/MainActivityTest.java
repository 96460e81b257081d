/*
 * Checks app start under Robolectric: the application class, the notification channels present at
 * start, the bridge's server URL, and MainActivity's launch overlay with its subtitle and retry
 * button. The tests drive the overlay through the WebView's client. A committed page leads to a
 * script check for velleniaAppReady; twenty seconds without readiness turn the subtitle into the
 * waiting text and show retry; a main-frame error for the page's own URL does the same. idleFor
 * moves the main looper's clock forward, so the timeouts are tested with no real waiting.
 */
package com.vellenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: the application, its channels and the launch overlay of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = AppHarness.start().get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * The view is looked up anew on each call, because it is gone once the overlay is dismissed
     * and then reads as null.
     */
    private TextView subtitle() {
        return activity.findViewById(R.id.vellenia_launch_subtitle);
    }

    private View retry() {
        return activity.findViewById(R.id.vellenia_launch_retry);
    }

    private void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks due in that span, such
        // as the launch timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void mainFrameError(String url, boolean mainFrame) {
        // Calls the WebView client's error callback directly, as a failed load would, with a fixed
        // error code and description.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    @Test
    public void startsWithChannelsAndLaunchOverlay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VelleNiaApplication);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // All five channels must already exist once the activity has started;
        // getNotificationChannel returns null for any that is missing.
        for (String channel : new String[] {"vellenia_alerts", "vellenia_reminders", "vellenia_messages", "vellenia_updates", "vellenia_notifications"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        assertEquals(activity.getString(R.string.vellenia_launch_tagline), subtitle().getText().toString());
        assertEquals(View.GONE, retry().getVisibility());
        assertEquals("https://scheduler-service.example", activity.getBridge().getServerUrl());
    }

    @Test
    public void readyWebAppRemovesOverlay() {
        // The committed page makes the activity evaluate a script that checks velleniaAppReady.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, webView.getUrl());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("velleniaAppReady"));
        // An answer of false leaves the overlay in place. The later answer of true removes it, so
        // subtitle() finds no view.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        idleFor(250);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(subtitle());
        // Once dismissed, neither the timeout nor a load error brings the prompt back.
        idleFor(20_000);
        mainFrameError(webView.getUrl(), true);
        assertNull(retry());
    }

    @Test
    public void timeoutTurnsIntoRetryPromptAndRetryReloads() {
        // The timeout is twenty seconds: at 19 000 ms the retry button is still gone, and one more
        // second shows it with the waiting text.
        idleFor(19_000);
        assertEquals(View.GONE, retry().getVisibility());
        idleFor(1_000);
        assertEquals(activity.getString(R.string.vellenia_launch_waiting), subtitle().getText().toString());
        assertEquals(View.VISIBLE, retry().getVisibility());

        int reloads = shadowOf(webView).getReloadInvocations();
        // Retry brings back the tagline, hides the button and reloads the WebView exactly once.
        retry().performClick();
        assertEquals(activity.getString(R.string.vellenia_launch_tagline), subtitle().getText().toString());
        assertEquals(View.GONE, retry().getVisibility());
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void onlyMainFrameErrorsOfThePageBringThePromptBack() {
        // A subresource error, with isForMainFrame false, and a main-frame error for another URL
        // both leave the prompt hidden. Only a main-frame error for the page's own URL shows it.
        mainFrameError(webView.getUrl() + "app.js", false);
        mainFrameError("https://other.example/", true);
        assertEquals(View.GONE, retry().getVisibility());
        mainFrameError(webView.getUrl(), true);
        assertEquals(View.VISIBLE, retry().getVisibility());
    }

    /**
     * Only the URL and the main-frame flag vary. It is never a redirect or a gesture, and it is
     * always a GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
