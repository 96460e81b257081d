/*
 * STAND-IN, not the real service: a small working replacement of the scheduler service's device
 * registry, written from the calls of DeviceRegistrationManager, for tests and local runs.
 * It serves POST and PUT of /api/scheduler/devices with the JSON bodies the app sends, keeps the
 * devices it is sent (by deviceId: token, active flag, app version) and answers from that state:
 * 200 when it stores, 409 when a registration would change a device's token without naming the
 * stored one as previousFcmToken.
 *
 * Start: java stubs/java/com/vellenia/stubs/SchedulerStub.java [port]   (default 8787)
 */
package com.vellenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SchedulerStub {
    public static final String PATH = "/api/scheduler/devices";

    /** One stored device. */
    public static final class Device {
        public final String deviceId;
        public final String fcmToken;
        public final boolean active;
        public final String appVersion;

        Device(String deviceId, String fcmToken, boolean active, String appVersion) {
            this.deviceId = deviceId;
            this.fcmToken = fcmToken;
            this.active = active;
            this.appVersion = appVersion;
        }
    }

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String cookie;
        public final Map<String, Object> body;
        public final int status;

        Request(String method, String cookie, Map<String, Object> body, int status) {
            this.method = method;
            this.cookie = cookie;
            this.body = body;
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private int unavailable;

    private SchedulerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static SchedulerStub start(int port) throws IOException {
        return new SchedulerStub(port);
    }

    public static void main(String[] args) throws IOException {
        SchedulerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("scheduler stand-in on http://127.0.0.1:" + stub.port() + PATH);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The service is down for the next count requests: they get 503 and change nothing. */
    public synchronized void failNext(int count) {
        unavailable = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        synchronized (this) {
            Map<String, Object> fields = Collections.emptyMap();
            Device device = null;
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
            } else if (!method.equals("POST") && !method.equals("PUT")) {
                status = 405;
            } else if (unavailable > 0) {
                unavailable -= 1;
                status = 503;
            } else {
                try {
                    fields = parse(body);
                    device = register(fields);
                    status = device == null ? 409 : 200;
                } catch (IllegalArgumentException error) {
                    status = 400;
                }
            }
            requests.add(new Request(method, exchange.getRequestHeaders().getFirst("Cookie"), fields, status));
            answer = device == null ? "{\"status\":" + status + "}"
                : "{\"deviceId\":\"" + device.deviceId + "\",\"isActive\":" + device.active + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stores the device and returns it, or returns null on a token conflict. */
    private Device register(Map<String, Object> fields) {
        String deviceId = text(fields, "deviceId");
        String token = text(fields, "fcmToken");
        if (deviceId == null || deviceId.isEmpty() || token == null || token.isEmpty()) {
            throw new IllegalArgumentException("deviceId and fcmToken are required");
        }
        Device stored = devices.get(deviceId);
        if (stored != null && !stored.fcmToken.equals(token)
                && !stored.fcmToken.equals(text(fields, "previousFcmToken"))) {
            return null;
        }
        // A rotation (PUT naming the previous token) sends no flag or version: those are kept.
        Object active = fields.get("isActive");
        Device device = new Device(deviceId, token,
            active instanceof Boolean ? (Boolean) active : stored == null || stored.active,
            fields.containsKey("appVersion") ? text(fields, "appVersion") : stored == null ? null : stored.appVersion);
        devices.put(deviceId, device);
        return device;
    }

    private static String text(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Parses a flat JSON object of strings, numbers, booleans and nulls. */
    static Map<String, Object> parse(String json) {
        Map<String, Object> fields = new LinkedHashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        if (peek(json, at) == '}') {
            at[0] += 1;
            return fields;
        }
        do {
            String key = string(json, at);
            expect(json, at, ':');
            fields.put(key, value(json, at));
        } while (next(json, at) == ',');
        if (json.charAt(at[0] - 1) != '}' || skip(json, at[0]) != json.length()) {
            throw new IllegalArgumentException("Malformed JSON");
        }
        return fields;
    }

    private static Object value(String json, int[] at) {
        char first = peek(json, at);
        if (first == '"') return string(json, at);
        int end = at[0];
        while (end < json.length() && ",} \t\r\n".indexOf(json.charAt(end)) < 0) end += 1;
        String word = json.substring(at[0], end);
        at[0] = end;
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try {
                    return Double.parseDouble(word);
                } catch (NumberFormatException error) {
                    throw new IllegalArgumentException("Malformed JSON");
                }
        }
    }

    private static String string(String json, int[] at) {
        expect(json, at, '"');
        StringBuilder out = new StringBuilder();
        for (int index = at[0]; index < json.length(); index += 1) {
            char c = json.charAt(index);
            if (c == '"') {
                at[0] = index + 1;
                return out.toString();
            }
            if (c == '\\' && index + 1 < json.length()) {
                char escaped = json.charAt(++index);
                if (escaped == 'u' && index + 4 < json.length()) {
                    out.append((char) Integer.parseInt(json.substring(index + 1, index + 5), 16));
                    index += 4;
                } else {
                    out.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r'
                        : escaped == 'b' ? '\b' : escaped == 'f' ? '\f' : escaped);
                }
            } else {
                out.append(c);
            }
        }
        throw new IllegalArgumentException("Malformed JSON");
    }

    private static int skip(String json, int index) {
        while (index < json.length() && Character.isWhitespace(json.charAt(index))) index += 1;
        return index;
    }

    private static char peek(String json, int[] at) {
        at[0] = skip(json, at[0]);
        if (at[0] >= json.length()) throw new IllegalArgumentException("Malformed JSON");
        return json.charAt(at[0]);
    }

    private static char next(String json, int[] at) {
        char c = peek(json, at);
        at[0] += 1;
        return c;
    }

    private static void expect(String json, int[] at, char c) {
        if (next(json, at) != c) throw new IllegalArgumentException("Malformed JSON");
    }
}
