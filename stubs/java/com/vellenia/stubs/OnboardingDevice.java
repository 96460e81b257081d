/*
 * STAND-IN, not a real device: the device side of the Bluetooth onboarding protocol that
 * NativeBleRuntime, OnboardingCrypto and BleFrames speak, written from the client's code, for
 * tests under Robolectric's Bluetooth shadows. It advertises the onboarding service data, offers
 * the GATT service, characteristic and CCCD, answers the hello with its own P-256 key and nonce,
 * takes the proof, and answers authorize and secure actions sealed with its own counters.
 */
package com.vellenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class OnboardingDevice {
    public static final UUID SERVICE = UUID.fromString("7A5B1000-6E2D-4F91-A8C3-0D7B2E9F6401");
    public static final UUID CHARACTERISTIC = UUID.fromString("7A5B1001-6E2D-4F91-A8C3-0D7B2E9F6401");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String FACTORY_MAC = "A1B2C3D4E5F6";

    private final BluetoothDevice device;
    private final int protocol;
    private final KeyPair keys;
    private final byte[] nonce = new byte[32];
    private final byte[] csr = new byte[48];
    private ByteArrayOutputStream incoming;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private String appPublicKey;
    private byte[] digest;
    private byte[] sendKey;
    private byte[] receiveKey;
    private long sendCounter;
    private long receiveCounter;
    private String failWith;
    private boolean silent;
    private JSONObject lastSecure;
    private String joinedSsid;

    /** A device of protocol 1 (Wi-Fi update) or 2 (first registration) at the given address. */
    public OnboardingDevice(String address, int protocol) throws Exception {
        this.protocol = protocol;
        device = ShadowBluetoothDevice.newInstance(address);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        SecureRandom random = new SecureRandom();
        random.nextBytes(nonce);
        random.nextBytes(csr);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Its advertisement: protocol version, 1, 0, a four-byte hint, six reserved bytes. */
    public ScanResult advertisement(int rssi) {
        return advertisement(device, new byte[] {(byte) protocol, 1, 0, 0x0A, (byte) 0xFF, 0, 0x12, 0, 0, 0, 0, 0, 0}, rssi);
    }

    /** An advertisement of the onboarding service with the given service data. */
    public static ScanResult advertisement(BluetoothDevice device, byte[] serviceData, int rssi) {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(17);
        out.write(0x07);
        out.writeBytes(uuid);
        out.write(17 + serviceData.length);
        out.write(0x21);
        out.writeBytes(uuid);
        out.writeBytes(serviceData);
        return new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), rssi, 0L);
    }

    /** The next message is answered with {"error": code}. */
    public void failNext(String code) {
        failWith = code;
    }

    /** A silent device takes writes and answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The last secure request, as the device opened it. */
    public JSONObject lastSecureRequest() {
        return lastSecure;
    }

    private void connected(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        // Sits between the GATT and the app: takes each write, then acknowledges it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
                app.onConnectionStateChange(source, status, state);
            }

            @Override
            public void onMtuChanged(BluetoothGatt source, int mtu, int status) {
                app.onMtuChanged(source, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt source, int status) {
                app.onServicesDiscovered(source, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(source, descriptor, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic written, int status) {
                written(written.getValue());
                app.onCharacteristicWrite(source, written, status);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void written(byte[] frame) {
        if ((frame[0] & 1) != 0) incoming = new ByteArrayOutputStream();
        incoming.write(frame, 1, frame.length - 1);
        if ((frame[0] & 2) == 0) return;
        try {
            JSONObject message = new JSONObject(new String(incoming.toByteArray(), StandardCharsets.UTF_8));
            JSONObject reply = failWith != null ? new JSONObject().put("error", failWith) : answer(message);
            failWith = null;
            if (!silent) send(reply);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject answer(JSONObject message) throws Exception {
        switch (message.getString("action")) {
            case "hello":
                appPublicKey = message.getString("nativePublicKey");
                JSONObject hello = new JSONObject()
                    .put("factoryMac", FACTORY_MAC)
                    .put("devicePublicKey", encode(publicKey()))
                    .put("deviceNonce", encode(nonce));
                if (protocol == 1) return hello.put("mode", "wifi_update").put("thingName", "garden-hub-7");
                // The PEM body is the 48 random bytes from the constructor, Base64-encoded, not a
                // DER-encoded PKCS#10 certificate request, so anything that parses it as a real
                // CSR fails.
                return hello.put("protocol", "vellenia.ble-auth.2").put("transportMode", "register")
                    .put("installedControlEpoch", 0).put("epochJournalState", "stable")
                    .put("pendingEpochUpdateId", "").put("pendingPreviousControlEpoch", 0)
                    .put("pendingNextControlEpoch", 0).put("pendingEpochUpdateSequence", 0)
                    .put("batchId", "batch-42")
                    .put("csrPem", "-----BEGIN CERTIFICATE REQUEST-----\n"
                        + Base64.getMimeEncoder().encodeToString(csr) + "\n-----END CERTIFICATE REQUEST-----");
            case "proof":
                String transcript = message.getString("transcript");
                JSONObject facts = new JSONObject(transcript);
                if (!facts.getString("devicePublicKey").equals(encode(publicKey()))
                        || !facts.getString("nativePublicKey").equals(appPublicKey)) {
                    return new JSONObject().put("error", "ONBOARDING_PROOF_MISMATCH");
                }
                digest = MessageDigest.getInstance("SHA-256").digest(transcript.getBytes(StandardCharsets.UTF_8));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(keys.getPrivate());
                agreement.doPhase(appKey(), true);
                byte[] shared = agreement.generateSecret();
                String label = "vellenia.ble-auth." + protocol;
                receiveKey = derive(shared, label + "/app-to-device");
                sendKey = derive(shared, label + "/device-to-app");
                return new JSONObject().put("proven", true);
            case "authorize":
                boolean ticket = message.optJSONObject("ticket") != null;
                return new JSONObject().put("frame", seal(new JSONObject().put("authorized", ticket)));
            case "secure":
                lastSecure = open(message.getJSONObject("frame"));
                String action = lastSecure.getString("action");
                JSONObject secureReply = new JSONObject().put("action", action);
                if (action.equals("wifi")) joinedSsid = lastSecure.getString("ssid");
                if (action.equals("wifi") || action.equals("wifiStatus")) {
                    secureReply.put("connected", joinedSsid != null).putOpt("ssid", joinedSsid);
                }
                return new JSONObject().put("frame", seal(secureReply));
            default:
                return new JSONObject().put("error", "ONBOARDING_UNKNOWN_ACTION");
        }
    }

    /** Sends a reply as notifications of at most 20 bytes each, with start and end flags. */
    private void send(JSONObject reply) {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < bytes.length; offset += 19) {
            int end = Math.min(bytes.length, offset + 19);
            byte[] frame = new byte[end - offset + 1];
            frame[0] = (byte) ((offset == 0 ? 1 : 0) | (end == bytes.length ? 2 : 0));
            System.arraycopy(bytes, offset, frame, 1, end - offset);
            app.onCharacteristicChanged(gatt, characteristic, frame);
        }
    }

    private byte[] publicKey() {
        ECPoint point = ((ECPublicKey) keys.getPublic()).getW();
        byte[] out = new byte[65];
        out[0] = 4;
        fixed(point.getAffineX(), out, 1);
        fixed(point.getAffineY(), out, 33);
        return out;
    }

    private static void fixed(BigInteger value, byte[] out, int at) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, out, at + 32 - length, length);
    }

    private java.security.PublicKey appKey() throws Exception {
        byte[] bytes = Base64.getUrlDecoder().decode(appPublicKey);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(bytes, 1, 33)),
            new BigInteger(1, Arrays.copyOfRange(bytes, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(
            new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /** HKDF-SHA256 with the transcript digest as salt, one block of output. */
    private byte[] derive(byte[] shared, String label) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(digest, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(shared), "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.UTF_8));
        return mac.doFinal(new byte[] {1});
    }

    private Cipher cipher(int mode, byte[] key, int direction, long counter) throws Exception {
        byte[] count = ByteBuffer.allocate(8).putLong(counter).array();
        byte[] iv = new byte[12];
        System.arraycopy(count, 0, iv, 4, 8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(digest);
        cipher.updateAAD(new byte[] {(byte) direction});
        cipher.updateAAD(count);
        return cipher;
    }

    private JSONObject seal(JSONObject message) throws Exception {
        long counter = ++sendCounter;
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, 1, counter)
            .doFinal(message.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("counter", counter)
            .put("ciphertext", encode(Arrays.copyOf(sealed, sealed.length - 16)))
            .put("tag", encode(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
    }

    private JSONObject open(JSONObject frame) throws Exception {
        long counter = frame.getLong("counter");
        if (counter != receiveCounter + 1) throw new IllegalStateException("replayed frame");
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.writeBytes(Base64.getUrlDecoder().decode(frame.getString("ciphertext")));
        sealed.writeBytes(Base64.getUrlDecoder().decode(frame.getString("tag")));
        byte[] plain = cipher(Cipher.DECRYPT_MODE, receiveKey, 0, counter).doFinal(sealed.toByteArray());
        receiveCounter = counter;
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** The SHA-256 of the CSR's DER bytes, in hex, as the transcript names it. */
    public String csrSha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(csr)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
