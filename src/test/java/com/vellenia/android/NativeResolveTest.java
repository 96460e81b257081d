package com.vellenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.vellenia.stubs.MdnsResponder;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** NativeResolve's jobs through the bridge, and the mDNS answer rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeResolveTest.NetworkResolverShadow.class)
public class NativeResolveTest {
    /** Stands in for the device's per-network resolver, which the JVM does not have. */
    @Implements(Network.class)
    public static class NetworkResolverShadow extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    private static String resolve(Bridge bridge, String method, String host) {
        AppHarness.Call call = AppHarness.call(bridge, "NativeResolve", method, new JSObject().put("host", host));
        AppHarness.waitFor(() -> !call.results.isEmpty() || !call.errors.isEmpty());
        return call.errors.isEmpty() ? call.results.get(0).getString("ip")
            : call.errors.get(0).getString("message");
    }

    @Test
    public void resolvesLiteralsNamesAndLocalNames() throws Exception {
        Bridge bridge = AppHarness.start().get().getBridge();
        assertEquals("192.168.1.20", resolve(bridge, "resolve", "192.168.1.20"));
        assertEquals("127.0.0.1", resolve(bridge, "resolveHost", "https://localhost:8443/status"));
        assertEquals("127.0.0.1", resolve(bridge, "resolveHost", "localhost:8080/status"));
        assertEquals("Missing host", resolve(bridge, "resolveHost", "  "));
        assertEquals("Unable to resolve host.", resolve(bridge, "resolveHost", "nothing-here.invalid"));
        try (MdnsResponder responder = new MdnsResponder(Integer.getInteger("vellenia.mdns.port"),
                Collections.singletonMap("garden-hub.local", "192.168.1.50"))) {
            assertEquals("192.168.1.50", resolve(bridge, "resolveHost", "Garden-Hub.local."));
            assertEquals("Unable to resolve host.", resolve(bridge, "resolveHost", "ghost.local"));
        }
    }

    /** A response: header with no questions, then the given records as raw bytes. */
    private static byte[] response(int records, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, (byte) 0x84, 0, 0, 0, 0, (byte) records, 0, 0, 0, 0}, 0, 12);
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] name(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        out.write(0);
        return out.toByteArray();
    }

    /** The header of a record after its name: type, class, TTL and data length. */
    private static byte[] record(int type, int recordClass, int... data) {
        byte[] out = new byte[10 + data.length];
        out[1] = (byte) type;
        out[2] = (byte) (recordClass >> 8);
        out[3] = (byte) recordClass;
        out[9] = (byte) data.length;
        for (int index = 0; index < data.length; index += 1) out[10 + index] = (byte) data[index];
        return out;
    }

    private static String parse(byte[] response, String host) throws Exception {
        Method parse = NativeResolvePlugin.class.getDeclaredMethod("parseMdnsIpv4", byte[].class, int.class, String.class);
        parse.setAccessible(true);
        return (String) parse.invoke(new NativeResolvePlugin(), response, response.length, host);
    }

    @Test
    public void mdnsAnswerRules() throws Exception {
        byte[] printer = name("printer.local");
        // The exact name wins over an earlier A record of another name; AAAA records are skipped.
        byte[] answers = response(3,
            name("other.local"), record(1, 1, 10, 0, 0, 1),
            printer, record(28, 1, new int[16]),
            printer, record(1, 0x8001, 10, 0, 0, 2));
        assertEquals("10.0.0.2", parse(answers, "PRINTER.local"));
        // Without an exact match the first A record counts.
        assertEquals("10.0.0.1", parse(answers, "scanner.local"));

        // A name compressed to a pointer at an earlier name matches that name.
        byte[] compressed = response(2,
            name("other.local"), record(1, 1, 10, 0, 0, 1),
            new byte[] {(byte) 0xc0, 12}, record(1, 1, 10, 0, 0, 3));
        assertEquals("10.0.0.1", parse(compressed, "other.local"));

        // A truncated record keeps the address found before it; a pointer loop gives nothing.
        byte[] truncated = response(2, name("other.local"), record(1, 1, 10, 0, 0, 1), printer, new byte[] {0, 1, 0});
        assertEquals("10.0.0.1", parse(truncated, "printer.local"));
        assertNull(parse(response(1, new byte[] {(byte) 0xc0, 12}, record(1, 1, 10, 0, 0, 4)), "printer.local"));
        // Data running past the end, or a short header, is refused.
        assertNull(parse(response(1, printer, record(1, 1, 10, 0)), "printer.local"));
        assertNull(parse(new byte[] {0, 0, 0}, "printer.local"));
    }
}
