/*
 * Runs the app side of a key-agreed onboarding session with a device, then encrypts and decrypts
 * JSON frames under the agreed keys. The constructor creates a fresh P-256 key pair and a 32-byte
 * nonce. hello builds the app's opening message, and bindHello checks the device's reply and
 * records the values it expects. establish then verifies a canonical transcript against those
 * values and derives one AES-GCM key per direction from ECDH and an HMAC-SHA-256 key derivation.
 * validateTicket, seal and open need establish to have succeeded first, close wipes the key
 * material, and every failed check raises IllegalArgumentException through require.
 */
package com.vellenia.android;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnboardingCrypto {
    /**
     * Random 32-byte value sent as nativeNonce in hello and bound into the expected transcript;
     * close zeroes it.
     */
    private final byte[] nonce = new byte[32];
    /**
     * P-256 key pair generated once per instance; its public half is sent in hello and its private
     * half feeds ECDH in establish.
     */
    private final KeyPair ephemeral;
    /**
     * Values bindHello accepted from the device, later compared field by field against the
     * transcript in establish.
     */
    private JSONObject expected;
    private JSONObject ticketFacts;
    /**
     * Canonical transcript text; it is non-null only after establish succeeds, which is what
     * established() reports.
     */
    private String transcript;
    /**
     * v2 is the protocol the device chose in bindHello; requestedV2 is what hello asked for, and a
     * version 2 request forbids a version 1 reply.
     */
    private boolean v2;
    private boolean requestedV2;
    private byte[] sendKey;
    private byte[] receiveKey;
    /**
     * SHA-256 of the transcript, used as the key-derivation salt and as AES-GCM associated data
     * for every frame.
     */
    private byte[] digest;
    /**
     * Last counter used in each direction; both start at 0, so the first frame each way carries
     * counter 1.
     */
    private long sendCounter;
    private long receiveCounter;

    OnboardingCrypto() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ephemeral = generator.generateKeyPair();
        new SecureRandom().nextBytes(nonce);
    }

    /**
     * Every validation in this class goes through here, so any failed check surfaces as the same
     * IllegalArgumentException message.
     */
    static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("ONBOARDING_INVALID_SESSION");
    }

    /**
     * Serializes JSON with object keys sorted and slashes left unescaped, so the same data always
     * yields the same text; for example {"b":1,"a":"x/y"} becomes {"a":"x/y","b":1}. establish and
     * validateTicket compare incoming text against this output, so only byte-exact canonical forms
     * are accepted before hashing.
     */
    static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            var object = (JSONObject) value;
            var keys = new ArrayList<String>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            var fields = new ArrayList<String>();
            for (var key : keys) fields.add(JSONObject.quote(key).replace("\\/", "/")
                    + ":" + canonical(object.get(key)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof JSONArray) {
            var array = (JSONArray) value;
            var items = new ArrayList<String>();
            for (int index = 0; index < array.length(); index += 1) {
                items.add(canonical(array.get(index)));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) {
            return JSONObject.quote((String) value).replace("\\/", "/");
        }
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        }
        // Values that are not an object, array, string, boolean, number or null are rejected as an
        // invalid frame.
        throw new IllegalArgumentException("ONBOARDING_INVALID_FRAME");
    }
    /**
     * URL-safe Base64 without padding, the encoding used for every binary field in messages.
     */
    static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
    /**
     * Rejects inputs of 32768 characters or more and any padding. It then re-encodes the result
     * and requires an exact match, so only the one canonical encoding of each byte string is
     * accepted.
     */
    static byte[] decode(String value) {
        require(value.length() < 32768 && !value.contains("="));
        var bytes = Base64.getUrlDecoder().decode(value);
        require(encode(bytes).equals(value));
        return bytes;
    }
    static byte[] hash(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }
    /**
     * Lowercase hex, two digits per byte; masking with 255 keeps negative bytes positive, so
     * (byte) -1 becomes "ff".
     */
    static String hex(byte[] value) {
        var out = new StringBuilder();
        for (var b : value) {
            out.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return out.toString();
    }
    /**
     * The key must be present with a string value; JSONObject.get throws on a missing key.
     */
    static String text(JSONObject object, String key) throws Exception {
        var value = object.get(key);
        require(value instanceof String);
        return (String) value;
    }
    /**
     * Accepts only non-negative whole numbers up to 9007199254740991, the largest integer a double
     * holds exactly. For example, 3.0 passes and returns 3, while 2.5, -1 and NaN fail.
     */
    static long number(JSONObject object, String key) throws Exception {
        var value = object.get(key);
        require(value instanceof Number);
        var number = (Number) value;
        var decimal = number.doubleValue();
        require(Double.isFinite(decimal) && decimal >= 0
                && decimal <= 9_007_199_254_740_991D && Math.rint(decimal) == decimal);
        return number.longValue();
    }
    /**
     * Whole-string match of the 8-4-4-4-12 hex layout in either letter case; version and variant
     * digits are not checked.
     */
    static boolean uuid(String value) {
        return value.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                        + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        );
    }

    // BigInteger.toByteArray may add a leading sign byte and omits leading
    // zeros; right-align the unsigned magnitude in a fixed 32-byte field.
    private static byte[] coordinate(BigInteger value) {
        // Example: a 33-byte encoding with a leading zero sign byte is copied from offset 1 into
        // all 32 bytes, while a 31-byte value lands at offset 1 with one zero byte before it.
        int fieldSize = 32;
        var encoded = value.toByteArray();
        var fixed = new byte[fieldSize];
        int sourceOffset = Math.max(0, encoded.length - fieldSize);
        int length = Math.min(fieldSize, encoded.length);
        int destOffset = Math.max(0, fieldSize - encoded.length);
        System.arraycopy(
                encoded,
                sourceOffset,
                fixed,
                destOffset,
                length
        );
        return fixed;
    }
    /**
     * Builds the 65-byte uncompressed point form: a 0x04 prefix followed by the fixed-width X and
     * Y coordinates.
     */
    static byte[] publicBytes(ECPublicKey key) {
        return join(
                new byte[]{4},
                coordinate(key.getW().getAffineX()),
                coordinate(key.getW().getAffineY())
        );
    }
    String publicKey() {
        return encode(publicBytes((ECPublicKey) ephemeral.getPublic()));
    }
    /**
     * Decodes a 65-byte uncompressed P-256 point and rebuilds it as a PublicKey. bindHello calls
     * it only to validate the device key, and establish uses the result for ECDH.
     */
    private static PublicKey remoteKey(String value) throws Exception {
        var bytes = decode(value);
        require(bytes.length == 65 && bytes[0] == 4);

        // Check that the uncompressed point lies on the P-256 curve.
        var parameterGenerator = AlgorithmParameters.getInstance("EC");
        parameterGenerator.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec parameters = parameterGenerator
                .getParameterSpec(ECParameterSpec.class);
        var x = new BigInteger(1, Arrays.copyOfRange(bytes, 1, 33));
        var y = new BigInteger(1, Arrays.copyOfRange(bytes, 33, 65));
        var modulus = ((ECFieldFp) parameters.getCurve()
                .getField()).getP();
        // Both coordinates must be below the field prime before the equation is tested mod p.
        require(x.compareTo(modulus) < 0 && y.compareTo(modulus) < 0);
        var squaredY = y.multiply(y).mod(modulus);
        var cubedX = x.multiply(x).multiply(x).mod(modulus);
        var aX = parameters.getCurve().getA().multiply(x).mod(modulus);
        var curveRhs = cubedX.add(aX)
                .add(parameters.getCurve().getB()).mod(modulus);
        require(squaredY.equals(curveRhs));
        var spec = new ECPublicKeySpec(new ECPoint(x, y), parameters);
        return KeyFactory.getInstance("EC").generatePublic(spec);
    }
    /**
     * Accepts null, which selects version 1, or one of the two protocol names; anything else
     * fails. The protocol field is added only for a version 2 request, so a version 1 hello
     * carries just the action, key and nonce.
     */
    JSONObject hello(Object requested) throws Exception {
        require(requested == null || requested instanceof String);
        String selected = requested instanceof String
                ? (String) requested
                : "vellenia.ble-auth.1";
        require(
                selected.equals("vellenia.ble-auth.1")
                        || selected.equals("vellenia.ble-auth.2")
        );
        requestedV2 = selected.endsWith(".2");
        var hello = new JSONObject()
                .put("action", "hello")
                .put("nativePublicKey", publicKey())
                .put("nativeNonce", encode(nonce));
        if (requestedV2) hello.put("protocol", selected);
        return hello;
    }
    /**
     * Checks the device's hello reply against what this side sent, then records the accepted
     * values in expected and returns them. It must run before establish and fails once a
     * transcript exists.
     */
    JSONObject bindHello(JSONObject request, String instance) throws Exception {
        var advertisedProtocol = request.opt("protocol");
        var protocolV2 = "vellenia.ble-auth.2".equals(advertisedProtocol);
        // A reply may omit protocol only for version 1, and any protocol it names must be version
        // 2. A version 2 request also requires a version 2 reply.
        require(transcript == null && uuid(instance)
                && (!request.has("protocol") || protocolV2)
                && (!requestedV2 || protocolV2));
        var mode = text(request, protocolV2 ? "transportMode" : "mode");
        var factoryMac = text(request, "factoryMac");
        // Version 1 allows only wifi_update, and the factory MAC must be exactly 12 uppercase hex
        // digits.
        require((mode.equals("register") || mode.equals("wifi_update"))
                && (protocolV2 || mode.equals("wifi_update"))
                && factoryMac.matches("[A-F0-9]{12}"));
        var devicePublicKey = text(request, "devicePublicKey");
        var deviceNonce = text(request, "deviceNonce");
        // The return value is dropped; the call only enforces that the device key is a valid curve
        // point.
        remoteKey(devicePublicKey);
        require(decode(deviceNonce).length == 32);
        var expectedValue = new JSONObject()
                .put("appInstanceId", instance)
                .put("factoryMac", factoryMac)
                .put("nativePublicKey", publicKey())
                .put("devicePublicKey", devicePublicKey)
                .put("nativeNonce", encode(nonce))
                .put("deviceNonce", deviceNonce);
        if (protocolV2) {
            long installedEpoch = number(request, "installedControlEpoch");
            long pendingPreviousEpoch = number(request, "pendingPreviousControlEpoch");
            long pendingNextEpoch = number(request, "pendingNextControlEpoch");
            long pendingUpdateSequence = number(request, "pendingEpochUpdateSequence");
            String epochJournalState = text(request, "epochJournalState");
            String pendingUpdateId = text(request, "pendingEpochUpdateId");
            // A stable journal needs an empty update id and all three pending numbers at zero. A
            // pending journal needs a UUID update id, a sequence above zero and a next epoch above
            // the previous one. Registration also needs installed epoch 0 and a stable journal.
            require(epochJournalState.equals("stable") || epochJournalState.equals("pending"));
            require(!epochJournalState.equals("stable")
                    || pendingUpdateId.isEmpty() && pendingPreviousEpoch == 0
                    && pendingNextEpoch == 0 && pendingUpdateSequence == 0);
            require(!epochJournalState.equals("pending")
                    || uuid(pendingUpdateId) && pendingUpdateSequence > 0
                    && pendingNextEpoch > pendingPreviousEpoch);
            require(!mode.equals("register")
                    || installedEpoch == 0 && epochJournalState.equals("stable"));
            expectedValue.put("protocol", "vellenia.ble-auth.2")
                    .put("transportMode", mode)
                    .put("installedControlEpoch", installedEpoch)
                    .put("epochJournalState", epochJournalState)
                    .put("pendingEpochUpdateId", pendingUpdateId)
                    .put("pendingPreviousControlEpoch", pendingPreviousEpoch)
                    .put("pendingNextControlEpoch", pendingNextEpoch)
                    .put("pendingEpochUpdateSequence", pendingUpdateSequence);
        } else expectedValue.put("mode", mode);
        // Registration carries a batch id and a CSR of at most 4096 characters; wifi_update
        // carries a thing name instead.
        if (mode.equals("register")) {
            var csrPem = text(request, "csrPem");
            require(csrPem.length() <= 4096);
            expectedValue.put("batchId", text(request, "batchId")).put("csrPem", csrPem);
        } else expectedValue.put("thingName", text(request, "thingName"));
        // v2 and expected are written only after every check passes, so a rejected reply leaves
        // them unchanged.
        v2 = protocolV2;
        return expected = expectedValue;
    }
    /**
     * Verifies the server's canonical transcript against expected and checks its hex SHA-256
     * digest against expectedDigest, then derives both session keys. A successful bindHello must
     * come first.
     */
    void establish(String canonicalTranscript, String expectedDigest) throws Exception {
        require(transcript == null && expected != null
                && canonicalTranscript.length() <= 16384);
        var object = new JSONObject(canonicalTranscript);
        // Re-serializing must reproduce the input exactly, so the digest below is computed over
        // the single canonical text.
        require(canonical(object).equals(canonicalTranscript)
                && uuid(text(object, "sessionId")));
        var expiresAt = Instant.parse(text(object, "expiresAt"));
        var established = Instant.now();
        // Expiry must be in the future and at most 300 seconds (version 2) or 600 seconds (version
        // 1) from now. The exact key counts of 24 or 15 reject any extra field.
        require(expiresAt.isAfter(established)
                && !expiresAt.isAfter(established.plusSeconds(v2 ? 300 : 600))
                && decode(text(object, "serverNonce")).length == 32
                && text(object, "protocol").equals("vellenia.ble-auth." + (v2 ? 2 : 1))
                && number(object, "schemaVersion") == (v2 ? 2 : 1)
                && object.length() == (v2 ? 24 : 15));
        var fields = v2 ? new String[] {
                "transportMode", "appInstanceId", "factoryMac",
                "nativePublicKey", "devicePublicKey",
                "nativeNonce", "deviceNonce", "epochJournalState",
                "pendingEpochUpdateId"
        } : new String[] {
                "mode", "appInstanceId", "factoryMac",
                "nativePublicKey", "devicePublicKey",
                "nativeNonce", "deviceNonce"
        };
        for (var field : fields) {
            require(text(expected, field).equals(text(object, field)));
        }
        if (v2) {
            for (var field : new String[] {
                    "installedControlEpoch",
                    "pendingPreviousControlEpoch",
                    "pendingNextControlEpoch",
                    "pendingEpochUpdateSequence"
            }) {
                require(number(expected, field) == number(object, field));
            }
            var transport = text(expected, "transportMode");
            var intent = text(object, "claimIntent");
            var canonicalId = text(object, "canonicalDeviceId");
            var revision = number(object, "canonicalDeviceRevision");
            // Register sessions must be initial_onboarding with an empty device id and revision 0.
            // Other sessions must be retain_owner or owner_reclaim, with a UUID device id and a
            // revision of at least 1.
            require(transport.equals("register")
                    ? intent.equals("initial_onboarding")
                    && canonicalId.isEmpty() && revision == 0
                    : (intent.equals("retain_owner") || intent.equals("owner_reclaim"))
                    && uuid(canonicalId) && revision > 0);
        }
        // Both keys must appear in the transcript; the one missing from expected must be an empty
        // string there.
        for (var field : new String[] {"batchId", "thingName"}) {
            require(expected.optString(field, "").equals(text(object, field)));
        }
        // csrSha256 is the lowercase hex SHA-256 of the DER bytes inside the PEM armor, or an
        // empty string when no CSR was sent.
        var csrDigest = "";
        if (expected.has("csrPem")) {
            var der = Base64.getDecoder().decode(expected.getString("csrPem")
                    .replace("-----BEGIN CERTIFICATE REQUEST-----", "")
                    .replace("-----END CERTIFICATE REQUEST-----", "")
                    .replaceAll("\\s", ""));
            csrDigest = hex(hash(der));
        }
        require(csrDigest.equals(text(object, "csrSha256")));
        var transcriptDigest = hash(canonicalTranscript.getBytes(StandardCharsets.UTF_8));
        require(hex(transcriptDigest).equals(expectedDigest));
        // The same ECDH secret yields two keys whose labels name the direction, so each side
        // encrypts with one key and decrypts with the other. The raw secret is zeroed once both
        // keys are derived.
        var agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(remoteKey(text(expected, "devicePublicKey")), true);
        var shared = agreement.generateSecret();
        sendKey = hkdf(shared, transcriptDigest,
                "vellenia.ble-auth." + (v2 ? 2 : 1) + "/app-to-device");
        receiveKey = hkdf(shared, transcriptDigest,
                "vellenia.ble-auth." + (v2 ? 2 : 1) + "/device-to-app");
        Arrays.fill(shared, (byte) 0);
        // transcript is assigned last because it marks the session as established.
        digest = transcriptDigest;
        transcript = canonicalTranscript;
        // Version 2 keeps the facts a provisioning ticket must repeat, including the transcript
        // digest in hex.
        if (v2) {
            ticketFacts = new JSONObject();
            for (var field : new String[] {
                    "sessionId", "transportMode", "claimIntent",
                    "canonicalDeviceId", "expiresAt"
            }) ticketFacts.put(field, object.get(field));
            ticketFacts.put("transcriptDigest", hex(digest))
                    .put("installedControlEpoch", expected.get("installedControlEpoch"));
        }
    }
    boolean established() {
        return transcript != null;
    }
    /**
     * For version 2, the packet must have exactly signature, keyId and payload. The payload must
     * decode to canonical JSON whose values match the stored session facts and whose expiry is
     * still ahead.
     */
    void validateTicket(JSONObject packet) throws Exception {
        require(established());
        // Only version 2 sessions have a ticket to check.
        if (!v2) return;
        require(packet.length() == 3
                && decode(text(packet, "signature")).length == 64
                && !text(packet, "keyId").isEmpty());
        var payloadText = new String(decode(text(packet, "payload")), StandardCharsets.UTF_8);
        var payload = new JSONObject(payloadText);
        // The nine keys are the seven compared below plus protocol and schemaVersion, so no other
        // key can appear.
        require(canonical(payload).equals(payloadText)
                && payload.length() == 9
                && text(payload, "protocol").equals("vellenia.provisioning-ticket.2")
                && number(payload, "schemaVersion") == 2
                && Instant.parse(text(payload, "expiresAt")).isAfter(Instant.now()));
        for (var field : new String[] {
                "sessionId", "transcriptDigest", "transportMode",
                "claimIntent", "canonicalDeviceId", "expiresAt"
        }) require(text(ticketFacts, field).equals(text(payload, field)));
        require(number(ticketFacts, "installedControlEpoch")
                == number(payload, "installedControlEpoch"));
    }

    /**
     * Concatenates the arrays in order; for example, arrays of lengths 1 and 32 give 33 bytes.
     */
    static byte[] join(byte[]... values) {
        int total = 0;
        for (var value : values) total += value.length;
        var result = new byte[total];
        int offset = 0;
        for (var value : values) {
            System.arraycopy(value, 0, result, offset, value.length);
            offset += value.length;
        }
        return result;
    }

    /**
     * Runs one extract step, keyed by the salt, over the shared secret. It then computes a single
     * expand block, HMAC(intermediate key, label followed by 0x01), giving 32 bytes that crypt
     * uses directly as an AES-256 key. The intermediate key is zeroed afterwards.
     */
    static byte[] hkdf(byte[] shared, byte[] salt, String label) throws Exception {
        var mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        var rawKey = mac.doFinal(shared);
        mac.init(new SecretKeySpec(rawKey, "HmacSHA256"));
        var key = mac.doFinal(
                join(label.getBytes(StandardCharsets.UTF_8), new byte[]{1})
        );
        Arrays.fill(rawKey, (byte) 0);
        return key;
    }

    /**
     * AES-GCM with a 128-bit tag. The 12-byte IV is four zero bytes followed by the counter as 8
     * big-endian bytes, so counter 1 gives eleven zero bytes then 0x01. The associated data is the
     * transcript digest, one direction byte and the same counter bytes, so a frame authenticates
     * only under the same digest, direction and counter.
     */
    static byte[] crypt(
            int mode,
            byte[] key,
            byte[] aad,
            int direction,
            long counter,
            byte[] payload
    ) throws Exception {
        var nonce = ByteBuffer.allocate(8).putLong(counter).array();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, join(new byte[4], nonce)));
        cipher.updateAAD(join(aad, new byte[]{(byte) direction}, nonce));
        return cipher.doFinal(payload);
    }

    /**
     * Pre-increments, so counters run from 1 up to 0xFFFFFFFF, after which sealing fails. The
     * message is encrypted as canonical JSON with direction 0.
     */
    JSONObject seal(JSONObject message) throws Exception {
        require(sendKey != null && sendCounter < 0xFFFFFFFFL);
        var counter = ++sendCounter;
        var encrypted = crypt(Cipher.ENCRYPT_MODE, sendKey, digest, 0, counter,
                canonical(message).getBytes(StandardCharsets.UTF_8));
        // The cipher appends the 16-byte tag to the ciphertext, and it is split off into its own
        // field.
        var tagStart = encrypted.length - 16;
        return new JSONObject().put("counter", counter)
                .put("ciphertext", encode(Arrays.copyOf(encrypted, tagStart)))
                .put("tag", encode(Arrays.copyOfRange(encrypted, tagStart, encrypted.length)));
    }

    /**
     * Accepts only a frame of exactly counter, tag and ciphertext whose counter is one above the
     * last accepted one. With receiveCounter at 4, only counter 5 passes.
     */
    JSONObject open(JSONObject frame) throws Exception {
        var counter = number(frame, "counter");
        require(receiveKey != null && frame.length() == 3
                && counter == receiveCounter + 1 && counter <= 0xFFFFFFFFL);
        var tag = decode(text(frame, "tag"));
        require(tag.length == 16);
        var payload = crypt(Cipher.DECRYPT_MODE, receiveKey, digest, 1, counter,
                join(decode(text(frame, "ciphertext")), tag));
        var response = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The counter advances only after decryption and JSON parsing succeed, so a rejected frame
        // does not use up a number.
        receiveCounter = counter;
        return response;
    }

    /**
     * Zeroes the nonce and both keys and drops the session state. Afterwards established() returns
     * false, and establish cannot run again because expected is null.
     */
    void close() {
        if (sendKey != null) Arrays.fill(sendKey, (byte) 0);
        if (receiveKey != null) Arrays.fill(receiveKey, (byte) 0);
        Arrays.fill(nonce, (byte) 0);
        sendKey = null;
        receiveKey = null;
        expected = null;
        ticketFacts = null;
        transcript = null;
    }
}
