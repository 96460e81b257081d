/*
 * STAND-IN, not a real mDNS responder: answers A queries for the names in its own table, by
 * unicast to the asking socket, as NativeResolvePlugin's query asks (unicast-response bit). It
 * listens on 127.0.0.1 only, so runs and tests never send to the multicast group.
 *
 * Start: java stubs/java/com/vellenia/stubs/MdnsResponder.java PORT name.local=192.168.1.50 ...
 */
package com.vellenia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MdnsResponder implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, InetAddress> table = new HashMap<>();

    public MdnsResponder(int port, Map<String, String> names) throws IOException {
        for (Map.Entry<String, String> entry : names.entrySet()) {
            table.put(entry.getKey().toLowerCase(Locale.ROOT), InetAddress.getByName(entry.getValue()));
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "mdns-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (int index = 1; index < args.length; index += 1) {
            String[] pair = args[index].split("=", 2);
            names.put(pair[0], pair[1]);
        }
        new MdnsResponder(Integer.parseInt(args[0]), names);
        System.out.println("mDNS stand-in on 127.0.0.1:" + args[0] + " for " + names.keySet());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException error) {
                return;
            }
        }
    }

    private void serve() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(packet.getData(), packet.getLength());
                if (answer != null) socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException | RuntimeException ignored) {
                // A malformed query gets no answer.
            }
        }
    }

    /** The answer to a one-question A query for a name in the table, else null. */
    private byte[] answer(byte[] query, int length) {
        if (length < 12 || ((query[4] & 0xff) << 8 | (query[5] & 0xff)) != 1) return null;
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (offset < length && query[offset] != 0) {
            int label = query[offset] & 0xff;
            if (label > 63 || offset + 1 + label > length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, offset + 1, label, StandardCharsets.UTF_8));
            offset += 1 + label;
        }
        int end = offset + 5;
        if (end > length || ((query[offset + 1] & 0xff) << 8 | (query[offset + 2] & 0xff)) != 1) return null;
        InetAddress address = table.get(name.toString().toLowerCase(Locale.ROOT));
        if (address == null || address.getAddress().length != 4) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Response header: authoritative answer, the question repeated, one answer.
        out.write(query, 0, 2);
        out.write(new byte[] {(byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 0}, 0, 10);
        out.write(query, 12, end - 12);
        // The answer's name points back at the question's (compression), class IN with the
        // cache-flush bit, TTL 120, four bytes of address.
        out.write(new byte[] {(byte) 0xc0, 12, 0, 1, (byte) 0x80, 1, 0, 0, 0, 120, 0, 4}, 0, 12);
        out.write(address.getAddress(), 0, 4);
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
