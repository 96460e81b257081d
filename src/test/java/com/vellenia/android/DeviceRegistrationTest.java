/*
 * Tests push token sync and device registration against a SchedulerStub HTTP server. Each test
 * starts the server on the port of the vellenia.scheduler.url system property. Tokens come in
 * through FcmService.onNewToken, and the DeviceRegistrationManager singleton sends them to the
 * server. The tests then read the recorded requests and the stored device records back from the
 * server. Plugin calls go through AppHarness, where the session cookie in CookieManager decides
 * whether registerDevice goes ahead. Each test clears the singleton by reflection first, so one
 * test's device id and synced token can't leak into the next.
 */
package com.vellenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.vellenia.stubs.SchedulerStub;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push token sync and device registration against the scheduler stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * Read once for the class. It gives both the server port and the URL the session cookie is set
     * for, so the test run must define it.
     */
    private static final String ORIGIN = System.getProperty("vellenia.scheduler.url");
    private SchedulerStub scheduler;
    private FcmService service;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton: each test starts from a fresh one.
        Field instance = DeviceRegistrationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        instance.set(null, null);
        scheduler = SchedulerStub.start(URI.create(ORIGIN).getPort());
        // create() runs the service's onCreate. The service also serves as the Context passed to
        // DeviceRegistrationManager.getInstance.
        service = Robolectric.buildService(FcmService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port, so the next test's server can bind it again.
        scheduler.stop();
    }

    private List<SchedulerStub.Request> requests(int count) {
        AppHarness.waitFor(() -> scheduler.requests().size() >= count);
        List<SchedulerStub.Request> requests = scheduler.requests();
        // waitFor only waits for at least count requests; the exact count here also fails the test
        // if an extra request arrived by then.
        assertEquals(count, requests.size());
        return requests;
    }

    /** Waits until the manager has stored the token as synced, after the service's answer. */
    private void synced(String token) {
        DeviceRegistrationManager manager = DeviceRegistrationManager.getInstance(service);
        // optString yields an empty string while no token has been synced, so the wait goes on
        // until the named token is stored.
        AppHarness.waitFor(() -> token.equals(manager.getStatus().optString("lastSyncedToken")));
    }

    @Test
    public void tokensAreSyncedRotatedAndRetried() {
        // The first token goes out as a POST with a deviceId the manager generates and isActive
        // true. The test keeps that id to look up the server's record.
        service.onNewToken("t1");
        SchedulerStub.Request first = requests(1).get(0);
        assertEquals("POST", first.method);
        String deviceId = (String) first.body.get("deviceId");
        assertEquals("t1", scheduler.device(deviceId).fcmToken);
        assertEquals(Boolean.TRUE, first.body.get("isActive"));
        synced("t1");

        // Sending t1 again, then t2: requests(2) allows just one new request, so the repeated t1
        // must not reach the server. The rotation is a PUT naming t1 as previousFcmToken.
        service.onNewToken("t1");
        service.onNewToken("t2");
        SchedulerStub.Request rotation = requests(2).get(1);
        assertEquals("PUT", rotation.method);
        assertEquals("t1", rotation.body.get("previousFcmToken"));
        assertEquals("t2", scheduler.device(deviceId).fcmToken);
        synced("t2");

        // The server answers the next request with 503 and the manager tries again. So t3 costs
        // two requests: the 503 at index 2 and the 200 at index 3.
        scheduler.failNext(1);
        service.onNewToken("t3");
        List<SchedulerStub.Request> retried = requests(4);
        assertEquals(503, retried.get(2).status);
        assertEquals(200, retried.get(3).status);
        assertEquals("t3", scheduler.device(deviceId).fcmToken);
        synced("t3");
    }

    @Test
    public void registerDeactivateAndStatusThroughThePlugin() {
        Bridge bridge = AppHarness.start().get().getBridge();
        service.onNewToken("t1");
        String deviceId = (String) requests(1).get(0).body.get("deviceId");
        synced("t1");
        JSObject user = new JSObject().put("userId", "u1").put("authToken", "a1");

        // With no session cookie for the origin, registration is refused with no request: the
        // registration checked next is still only the second request.
        assertEquals("Authenticated session required",
            AppHarness.call(bridge, "NativeNotifications", "registerDevice", user).error());
        CookieManager.getInstance().setCookie(ORIGIN, "session=s1");
        AppHarness.call(bridge, "NativeNotifications", "registerDevice", user).result();
        SchedulerStub.Request registration = requests(2).get(1);
        // The cookie set for the origin goes out with the registration request to the server.
        assertTrue(registration.cookie, registration.cookie.contains("session=s1"));

        JSObject status = AppHarness.call(bridge, "NativeNotifications", "getRegistrationStatus", new JSObject()).result();
        // The status brings together the deviceId from the first POST, the synced token and the
        // userId given at registration.
        assertEquals(deviceId, status.getString("deviceId"));
        assertEquals("t1", status.getString("fcmToken"));
        assertEquals("u1", status.getString("userId"));

        AppHarness.call(bridge, "NativeNotifications", "deactivateDevice", new JSObject().put("authToken", "a1")).result();
        // Deactivation is the third request. It sends isActive false, and the server's record
        // shows the device inactive.
        assertEquals(Boolean.FALSE, requests(3).get(2).body.get("isActive"));
        assertFalse(scheduler.device(deviceId).active);
    }

    @Test
    public void conflictOnRegistrationIsFollowedByOnePut() throws Exception {
        Bridge bridge = AppHarness.start().get().getBridge();
        CookieManager.getInstance().setCookie(ORIGIN, "session=s1");
        service.onNewToken("t1");
        String deviceId = (String) requests(1).get(0).body.get("deviceId");
        synced("t1");
        // Another install took the device over with its own token.
        send("{\"deviceId\":\"" + deviceId + "\",\"fcmToken\":\"other\",\"previousFcmToken\":\"t1\"}");

        // The registration POST still names t1, which the server no longer holds for this device.
        // The server answers 409, which the plugin passes on as the rejection message. The manager
        // follows with exactly one PUT naming t1 as previous. The stored token stays "other", as
        // the last assertion shows.
        assertEquals("Server responded with status 409", AppHarness.call(bridge, "NativeNotifications",
            "registerDevice", new JSObject().put("userId", "u1").put("authToken", "a1")).error());
        List<SchedulerStub.Request> requests = requests(4);
        assertEquals("POST", requests.get(2).method);
        assertEquals(409, requests.get(2).status);
        assertEquals("PUT", requests.get(3).method);
        assertEquals("t1", requests.get(3).body.get("previousFcmToken"));
        assertEquals("other", scheduler.device(deviceId).fcmToken);
    }

    private static void send(String json) throws Exception {
        // The server also records this PUT, made outside the manager. That is why the registration
        // POST and the follow-up PUT sit at indexes 2 and 3.
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + SchedulerStub.PATH).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
