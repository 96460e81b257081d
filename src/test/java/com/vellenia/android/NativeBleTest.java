/*
 * Drives Bluetooth onboarding through the NativeBle plugin against an OnboardingDevice, and checks
 * the rules of BleFrames and OnboardingCrypto by calling them directly. Each test grants the scan
 * and connect permissions, starts the app and enables the adapter. A shadow of WebViewFeature
 * reports only WEB_MESSAGE_LISTENER as supported. The flow is scan, connect, proof, authorize and
 * then the secure actions. The test plays the server: it builds the transcript and the ticket
 * itself from the hello that connect returns. Plugin calls answer asynchronously, so the helpers
 * wait on the scanner's active scans or on the call's first answer.
 */
package com.vellenia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.vellenia.stubs.OnboardingDevice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth onboarding through the NativeBle plugin, and the frame and crypto rules. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit", shadows = NativeBleTest.WebMessageListenerShadow.class)
public class NativeBleTest {
    /**
     * STAND-IN for the WebView provider's WEB_MESSAGE_LISTENER feature, which Robolectric reports
     * as absent and NativeBleRuntime.trusted() requires.
     */
    @Implements(WebViewFeature.class)
    public static class WebMessageListenerShadow {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reads as unsupported while this shadow is active.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    private Bridge bridge;
    private BluetoothLeScanner scanner;

    @Before
    public void setUp() {
        // The runtime checks permissions, so both are granted before the app and its plugins
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bridge = AppHarness.start().get().getBridge();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The runtime checks adapter state, so the adapter is switched on before any scan.
        shadowOf(adapter).setEnabled(true);
        scanner = adapter.getBluetoothLeScanner();
    }

    private AppHarness.Call scan() {
        // Active scans are counted first, so the wait ends once this call has started a new scan.
        // It also ends as soon as the call is rejected, as a scan from an untrusted page is.
        int before = shadowOf(scanner).getActiveScans().size();
        AppHarness.Call call = AppHarness.call(bridge, "NativeBle", "scan", new JSObject());
        AppHarness.waitFor(() -> shadowOf(scanner).getActiveScans().size() > before || !call.errors.isEmpty());
        return call;
    }

    /** Scans until the timeout completes the scan; returns the devices listed. */
    private JSArray scanned() throws Exception {
        AppHarness.Call call = scan();
        // Fifteen seconds of looper time let the scan's timeout fire, and the scan resolves with
        // status complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("complete", call.result().getString("status"));
        // The devices array is copied through its JSON text into a JSArray for the callers.
        return new JSArray(call.result().getJSONArray("devices").toString());
    }

    private AppHarness.Call onboarding(String action, Object... fields) throws Exception {
        JSObject data = new JSObject().put("action", action);
        // Fields come as name and value pairs: ("ssid", s, "password", p) puts ssid and password
        // beside action.
        for (int index = 0; index < fields.length; index += 2) data.put((String) fields[index], fields[index + 1]);
        return AppHarness.call(bridge, "NativeBle", "onboarding", data);
    }

    @Test
    public void scanListsOnboardingDevices() throws Exception {
        OnboardingDevice device = new OnboardingDevice("AA:BB:CC:00:00:01", 2);
        // Three advertisements are offered, but only the OnboardingDevice's own is listed, as the
        // count of one shows. The other two carry different manufacturer bytes.
        shadowOf(scanner).addScanResult(device.advertisement(-48));
        shadowOf(scanner).addScanResult(OnboardingDevice.advertisement(ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:02"),
            new byte[] {2, 2, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0}, -50));
        shadowOf(scanner).addScanResult(OnboardingDevice.advertisement(ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:03"),
            new byte[] {1, 1, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0}, -50));
        JSArray devices = scanned();
        assertEquals(1, devices.length());
        JSONObject listed = devices.getJSONObject(0);
        // The entry gives the hint, the RSSI of its advertisement (-48) and the protocol version
        // the device was made with (2).
        assertEquals("0AFF0012", listed.getString("hint"));
        assertEquals(-48, listed.getInt("rssi"));
        assertEquals(2, listed.getInt("protocolVersion"));
        // The listed id must parse as a UUID, so the device is not listed under its MAC address.
        UUID.fromString(listed.getString("id"));

        AppHarness.Call pending = scan();
        // stopScan resolves, and the scan still pending settles as cancelled with no devices.
        AppHarness.call(bridge, "NativeBle", "stopScan", new JSObject()).result();
        assertEquals("cancelled", pending.result().getString("status"));
        assertEquals(0, pending.result().getJSONArray("devices").length());

        // Once the WebView shows another origin, scan is rejected; the scan helper returns as soon
        // as the error arrives.
        bridge.getWebView().loadUrl("https://other.example/");
        assertEquals("DISCOVERY_UNAUTHORIZED", scan().error());
    }

    /** The server's transcript of a bound hello, as canonical JSON. */
    static String transcript(JSONObject hello, boolean v2, String csrSha256, Instant expiresAt) throws Exception {
        Map<String, Object> facts = new TreeMap<>();
        for (Iterator<String> keys = hello.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("csrPem")) facts.put(key, hello.get(key));
        }
        byte[] serverNonce = new byte[32];
        new SecureRandom().nextBytes(serverNonce);
        facts.put("sessionId", UUID.randomUUID().toString());
        facts.put("expiresAt", expiresAt.truncatedTo(ChronoUnit.SECONDS).toString());
        facts.put("serverNonce", OnboardingCrypto.encode(serverNonce));
        facts.put("protocol", v2 ? "vellenia.ble-auth.2" : "vellenia.ble-auth.1");
        facts.put("schemaVersion", v2 ? 2 : 1);
        // batchId and thingName keep the hello's values when present, so thingName stays
        // garden-hub-7 for the version 1 device. Otherwise they are empty strings.
        facts.putIfAbsent("batchId", "");
        facts.putIfAbsent("thingName", "");
        facts.put("csrSha256", csrSha256);
        // Only version 2 carries the claim fields; a version 1 transcript leaves them out.
        if (v2) {
            facts.put("claimIntent", "initial_onboarding");
            facts.put("canonicalDeviceId", "");
            facts.put("canonicalDeviceRevision", 0);
        }
        return new JSONObject(facts).toString();
    }

    static String digest(String transcript) throws Exception {
        // The hex of OnboardingCrypto.hash over the transcript's UTF-8 bytes. It goes with proof
        // and into the ticket payload.
        return OnboardingCrypto.hex(OnboardingCrypto.hash(transcript.getBytes(StandardCharsets.UTF_8)));
    }

    /** Scans and returns the id the device is listed under. */
    private String discover(OnboardingDevice device) throws Exception {
        // The device advertises at RSSI -40, and its id is the one the runtime listed it under.
        shadowOf(scanner).addScanResult(device.advertisement(-40));
        return scanned().getJSONObject(0).getString("id");
    }

    @Test
    public void onboardsWithTheDevice() throws Exception {
        OnboardingDevice device = new OnboardingDevice("AA:BB:CC:00:00:11", 2);
        String id = discover(device);
        String instance = UUID.randomUUID().toString();
        // Asking for vellenia.ble-auth.2 yields a hello with the device's factoryMac, the app
        // instance id that was sent and transportMode register.
        JSObject hello = onboarding("connect", "deviceId", id, "appInstanceId", instance,
            "protocol", "vellenia.ble-auth.2").result();
        assertEquals(instance, hello.getString("appInstanceId"));
        assertEquals(OnboardingDevice.FACTORY_MAC, hello.getString("factoryMac"));
        assertEquals("register", hello.getString("transportMode"));

        // Expiry four minutes ahead, with csrSha256 set from the device's CSR.
        String transcript = transcript(hello, true, device.csrSha256(), Instant.now().plusSeconds(240));
        assertEquals(true, onboarding("proof", "transcript", transcript, "transcriptDigest", digest(transcript))
            .result().getBoolean("proven"));

        JSONObject facts = new JSONObject(transcript);
        Map<String, Object> payload = new TreeMap<>();
        // The ticket payload copies six transcript facts. installedControlEpoch is not added by
        // transcript(), so it comes from the hello. The payload also adds the digest, the ticket
        // protocol and schemaVersion 2.
        for (String key : new String[] {"sessionId", "transportMode", "claimIntent", "canonicalDeviceId", "expiresAt", "installedControlEpoch"}) {
            payload.put(key, facts.get(key));
        }
        payload.put("transcriptDigest", digest(transcript));
        payload.put("protocol", "vellenia.provisioning-ticket.2");
        payload.put("schemaVersion", 2);
        // The ticket is the encoded payload JSON, a 64-byte signature field and a key id.
        JSObject ticket = new JSObject()
            .put("payload", OnboardingCrypto.encode(new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8)))
            .put("signature", OnboardingCrypto.encode(new byte[64]))
            .put("keyId", "server-1");
        assertEquals(true, onboarding("authorize", "ticket", ticket).result().getBoolean("authorized"));

        // After authorize, wifi is a secure action: the device's last secure request carries ssid
        // and password, and the call resolves connected true.
        assertEquals(true, onboarding("wifi", "ssid", "Hinterhof-5G", "password", "zaunkoenig").result()
            .getBoolean("connected"));
        assertEquals("Hinterhof-5G", device.lastSecureRequest().getString("ssid"));
        assertEquals("zaunkoenig", device.lastSecureRequest().getString("password"));
        JSObject status = onboarding("wifiStatus").result();
        assertEquals("Hinterhof-5G", status.getString("ssid"));
        assertEquals("wifiStatus", device.lastSecureRequest().getString("action"));

        // The device answers the next request with this code, and the plugin passes it on as the
        // rejection message.
        device.failNext("ONBOARDING_WIFI_REJECTED");
        assertEquals("ONBOARDING_WIFI_REJECTED", onboarding("wifi", "ssid", "Hinterhof-5G").error());
    }

    @Test
    public void refusesCancelsAndForwardsErrors() throws Exception {
        OnboardingDevice device = new OnboardingDevice("AA:BB:CC:00:00:21", 1);
        String id = discover(device);
        String instance = UUID.randomUUID().toString();
        JSObject hello = onboarding("connect", "deviceId", id, "appInstanceId", instance).result();
        assertEquals("garden-hub-7", hello.getString("thingName"));
        // A version 1 device: no CSR hash, and an expiry 500 seconds ahead, which establish
        // accepts.
        String transcript = transcript(hello, false, "", Instant.now().plusSeconds(500));
        onboarding("proof", "transcript", transcript, "transcriptDigest", digest(transcript)).result();
        // A secure action before authorize is refused and ends the session.
        assertEquals("ONBOARDING_INVALID_SESSION", onboarding("wifiStatus").error());
        // The session is gone, so even proof is now refused with the same code.
        assertEquals("ONBOARDING_INVALID_SESSION", onboarding("proof", "transcript", transcript).error());

        device.failNext("not a code");
        // An error the device sends that is not an onboarding code reaches the web app as
        // ONBOARDING_FAILED.
        assertEquals("ONBOARDING_FAILED", onboarding("connect", "deviceId", id, "appInstanceId", instance).error());

        device.setSilent(true);
        AppHarness.Call pending = onboarding("connect", "deviceId", id, "appInstanceId", instance);
        // The silent device never answers, so this connect stays pending. Each connect in this
        // test opens one GATT, so the third GATT shows the connect is under way before cancel.
        AppHarness.waitFor(() -> shadowOf(device.device()).getBluetoothGatts().size() == 3);
        assertEquals(true, onboarding("cancel").result().getBoolean("cancelled"));
        assertEquals("ONBOARDING_CANCELLED", pending.error());
        // cancel rejects the pending connect with ONBOARDING_CANCELLED. An id no scan has listed
        // is refused with ONBOARDING_SCAN_AGAIN.
        assertEquals("ONBOARDING_SCAN_AGAIN", onboarding("connect", "deviceId", UUID.randomUUID().toString(),
            "appInstanceId", instance).error());
    }

    @Test
    public void framesAreFragmentedAndReassembledWithinBounds() {
        byte[] message = new byte[300];
        new SecureRandom().nextBytes(message);
        byte[] first = BleFrames.fragment(message, 0, 200);
        byte[] last = BleFrames.fragment(message, 200, 200);
        assertEquals(1, first[0]);
        assertEquals(2, last[0]);
        // 300 bytes split at offset 200: the first fragment has header 1 and bytes 0 to 199. The
        // last has header 2 and the other 100 bytes, 101 in all. So the third argument is the
        // payload size, not counting the header.
        assertEquals(101, last.length);
        BleFrames frames = new BleFrames();
        assertNull(frames.accept(first));
        assertArrayEquals(message, frames.accept(last));

        // A message that fits in one fragment gets header 3.
        assertEquals(3, BleFrames.fragment(new byte[] {7}, 0, 20)[0]);
        // Refused: a last fragment with no first before it, a second first fragment, and header 4.
        assertThrows(IllegalArgumentException.class, () -> new BleFrames().accept(last));
        BleFrames twice = new BleFrames();
        twice.accept(first);
        assertThrows(IllegalArgumentException.class, () -> twice.accept(first));
        assertThrows(IllegalArgumentException.class, () -> new BleFrames().accept(new byte[] {4, 1}));
        // Messages over 16 KiB, 16 384 bytes, are refused even before fragmenting.
        assertThrows(IllegalArgumentException.class, () -> BleFrames.fragment(new byte[16 * 1024 + 1], 0, 180));
        BleFrames big = new BleFrames();
        // Each chunk is a one-byte header plus 8 192 payload bytes. Header 1 opens the message and
        // header 0 goes on with it, so the two chunks total 16 384 payload bytes.
        byte[] chunk = new byte[8 * 1024 + 1];
        chunk[0] = 1;
        assertNull(big.accept(chunk));
        chunk[0] = 0;
        assertNull(big.accept(chunk));
        // 16 KiB is reached exactly; one more byte is refused.
        assertThrows(IllegalArgumentException.class, () -> big.accept(new byte[2]));
    }

    @Test
    public void cryptoRules() throws Exception {
        // canonical sorts keys at every depth, keeps array order and writes null, true and numbers
        // as JSON literals. It leaves the slash in "x/y" unescaped.
        assertEquals("{\"a\":{\"c\":null,\"d\":true},\"b\":[1,\"x/y\",2.5]}",
            OnboardingCrypto.canonical(new JSONObject("{\"b\":[1,\"x/y\",2.5],\"a\":{\"d\":true,\"c\":null}}")));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair device = generator.generateKeyPair();
        String instance = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("mode", "wifi_update").put("factoryMac", "A1B2C3D4E5F6")
            .put("deviceNonce", OnboardingCrypto.encode(new byte[32])).put("thingName", "hub");
        byte[] offCurve = new byte[65];
        offCurve[0] = 4;
        offCurve[32] = 1;
        offCurve[64] = 1;
        OnboardingCrypto refused = new OnboardingCrypto();
        refused.hello(null);
        // bindHello rejects this device key with IllegalArgumentException. A fresh
        // OnboardingCrypto is used below for the accepted key.
        assertThrows(IllegalArgumentException.class, () -> refused.bindHello(
            new JSONObject(request.toString()).put("devicePublicKey", OnboardingCrypto.encode(offCurve)), instance));

        OnboardingCrypto crypto = new OnboardingCrypto();
        JSONObject hello = crypto.hello(null);
        JSONObject bound = crypto.bindHello(request.put("devicePublicKey",
            OnboardingCrypto.encode(OnboardingCrypto.publicBytes((ECPublicKey) device.getPublic()))), instance);
        String expired = transcript(bound, false, "", Instant.now().minusSeconds(5));
        // establish checks the transcript's expiry. Five seconds past and 900 seconds ahead are
        // refused; 300 seconds ahead is accepted.
        assertThrows(IllegalArgumentException.class, () -> crypto.establish(expired, digest(expired)));
        String tooLong = transcript(bound, false, "", Instant.now().plusSeconds(900));
        assertThrows(IllegalArgumentException.class, () -> crypto.establish(tooLong, digest(tooLong)));
        String transcript = transcript(bound, false, "", Instant.now().plusSeconds(300));
        crypto.establish(transcript, digest(transcript));

        // The device's replies must count up by one: a replay or a gap is refused.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        // The test plays the device. ECDH of the device's private key with the nativePublicKey
        // from hello, then hkdf with the transcript hash and the device-to-app label, gives the
        // key the device seals with.
        agreement.init(device.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(publicKeyOf(hello)), true);
        byte[] digest = OnboardingCrypto.hash(transcript.getBytes(StandardCharsets.UTF_8));
        byte[] key = OnboardingCrypto.hkdf(agreement.generateSecret(), digest, "vellenia.ble-auth.1/device-to-app");
        // Counter 1 opens. Another 1 is a replay and 3 skips 2, so both are refused.
        assertEquals(true, crypto.open(sealed(key, digest, 1, "{\"ok\":true}")).getBoolean("ok"));
        assertThrows(IllegalArgumentException.class, () -> crypto.open(sealed(key, digest, 1, "{}")));
        assertThrows(IllegalArgumentException.class, () -> crypto.open(sealed(key, digest, 3, "{}")));
        // seal keeps its own counter for the app's messages, starting at 1 although counter 1 has
        // already been opened.
        assertEquals(1, crypto.seal(new JSONObject()).getLong("counter"));
        assertEquals(2, crypto.seal(new JSONObject()).getLong("counter"));
    }

    /**
     * Rebuilds a secp256r1 public key from the 65-byte nativePublicKey. Bytes 1 to 32 form x and
     * bytes 33 to 64 form y, both read as unsigned numbers.
     */
    private static ECPublicKeySpec publicKeyOf(JSONObject hello) throws Exception {
        byte[] bytes = OnboardingCrypto.decode(hello.getString("nativePublicKey"));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return new ECPublicKeySpec(new ECPoint(new BigInteger(1, Arrays.copyOfRange(bytes, 1, 33)),
            new BigInteger(1, Arrays.copyOfRange(bytes, 33, 65))), parameters.getParameterSpec(ECParameterSpec.class));
    }

    /**
     * Encrypts as the device would, through OnboardingCrypto.crypt with the key, digest, 1 and the
     * counter. The last 16 bytes of the output are split off as the tag, and the rest is the
     * ciphertext.
     */
    private static JSONObject sealed(byte[] key, byte[] digest, long counter, String json) throws Exception {
        byte[] out = OnboardingCrypto.crypt(Cipher.ENCRYPT_MODE, key, digest, 1, counter, json.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("counter", counter)
            .put("ciphertext", OnboardingCrypto.encode(Arrays.copyOf(out, out.length - 16)))
            .put("tag", OnboardingCrypto.encode(Arrays.copyOfRange(out, out.length - 16, out.length)));
    }
}
