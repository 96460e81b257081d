/*
 * Turns a host string from JavaScript into IPv4 address text. normalizeHost strips any URL scheme,
 * path, port and trailing dots; a literal IPv4 address is returned at once, and anything else is
 * looked up on the bridge executor by resolveIpv4. That method tries each Wi-Fi network's
 * resolver, then the active network, then the default resolver, and for names ending in ".local"
 * finally sends a hand-built mDNS query over UDP multicast. buildMdnsQuery, parseMdnsIpv4,
 * readDnsName and the short helpers encode and decode the DNS wire format with big-endian 16-bit
 * fields and compressed names. The class holds no mutable state, only constants.
 */
package com.vellenia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

@CapacitorPlugin(name = "NativeResolve")
public class NativeResolvePlugin extends Plugin {
    // The system properties vellenia.mdns.group and vellenia.mdns.port point the query elsewhere.
    private static final String MDNS_GROUP = System.getProperty("vellenia.mdns.group", "224.0.0.251");
    private static final int MDNS_PORT = Integer.getInteger("vellenia.mdns.port", 5353);
    /**
     * Serves both as the socket receive timeout and as the reading window after each send, so one
     * mDNS query waits roughly MDNS_TIMEOUT_MS times MDNS_MAX_ATTEMPTS when nothing answers.
     */
    private static final int MDNS_TIMEOUT_MS = 1200;
    private static final int MDNS_MAX_ATTEMPTS = 2;
    private static final String MDNS_SUFFIX = ".local";
    private static final int DNS_TYPE_A = 1;
    private static final int DNS_CLASS_IN = 1;

    /**
     * Holds a decoded dotted name and the offset of the first byte after that name where it sits
     * in the message, which for a compressed name is just past the first pointer.
     */
    private static class DnsNameResult {
        final String name;
        final int nextOffset;

        DnsNameResult(final String name, final int nextOffset) {
            this.name = name;
            this.nextOffset = nextOffset;
        }
    }

    /**
     * Same behaviour as resolveHost under a second method name.
     */
    @PluginMethod
    public void resolve(final PluginCall call) {
        resolveHost(call);
    }

    @PluginMethod
    public void resolveHost(final PluginCall call) {
        // A null, blank or all-dot host normalizes to null and is rejected before any lookup.
        String host = normalizeHost(call.getString("host"));
        if (host == null) {
            call.reject("Missing host");
            return;
        }

        if (isIpv4(host)) {
            JSObject result = new JSObject();
            result.put("ip", host);
            call.resolve(result);
            return;
        }

        // Lookups block on DNS and socket waits, so they run on the bridge executor and the call
        // is answered from there.
        getBridge().execute(() -> {
            String resolvedIp = resolveIpv4(host);
            if (resolvedIp == null) {
                call.reject("Unable to resolve host.");
                return;
            }
            JSObject result = new JSObject();
            result.put("ip", resolvedIp);
            call.resolve(result);
        });
    }

    /**
     * Each stage is tried in turn and the first non-null address wins; exceptions in a stage are
     * swallowed so the next stage still runs. A null ConnectivityManager skips straight to the
     * default resolver.
     */
    private String resolveIpv4(final String host) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            String wifiResolved = resolveIpv4OnWifi(connectivityManager, host);
            if (wifiResolved != null) {
                return wifiResolved;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    String boundResolved = chooseIpv4(activeNetwork.getAllByName(host));
                    if (boundResolved != null) {
                        return boundResolved;
                    }
                } catch (Exception ignored) {
                    // Fall through to the default resolver.
                }
            }
        }

        try {
            String resolved = chooseIpv4(InetAddress.getAllByName(host));
            if (resolved != null) {
                return resolved;
            }
        } catch (Exception ignored) {
            // The mDNS fallback below is only used for .local names.
        }

        // Only names ending in ".local", compared case-insensitively, reach multicast; anything
        // else that failed every resolver gives null and the call is rejected.
        if (host.toLowerCase().endsWith(MDNS_SUFFIX)) {
            return resolveMdnsIpv4(connectivityManager, host);
        }
        return null;
    }

    private String resolveIpv4OnWifi(final ConnectivityManager connectivityManager, final String host) {
        // Resolves through each Wi-Fi network's own resolver rather than the default network's;
        // networks without capabilities or without Wi-Fi transport are skipped.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            try {
                String resolved = chooseIpv4(network.getAllByName(host));
                if (resolved != null) {
                    return resolved;
                }
            } catch (Exception ignored) {
                // Try the next Wi-Fi network.
            }
        }
        return null;
    }

    private String chooseIpv4(final InetAddress[] addresses) {
        if (addresses == null) {
            return null;
        }
        String firstIpv4 = null;
        for (InetAddress address : addresses) {
            if (!(address instanceof Inet4Address)) {
                continue;
            }
            String ip = address.getHostAddress();
            if (ip == null || ip.isEmpty()) {
                continue;
            }
            if (firstIpv4 == null) {
                firstIpv4 = ip;
            }
            if (address.isSiteLocalAddress()) {
                return ip;
            }
        }
        return firstIpv4;
    }

    private String resolveMdnsIpv4(final ConnectivityManager connectivityManager, final String host) {
        // The lock lets Wi-Fi deliver multicast replies during the query; being
        // non-reference-counted, a single release frees it, and the finally block releases it on
        // every exit path.
        WifiManager.MulticastLock multicastLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock("VelleNiaMdnsResolve");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }

            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        continue;
                    }
                    String resolved = queryMdnsIpv4(host, network);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }

            // After all Wi-Fi networks fail, one more query goes out on an unbound socket using
            // default routing.
            return queryMdnsIpv4(host, null);
        } finally {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        }
    }

    private String queryMdnsIpv4(final String host, final Network boundNetwork) {
        byte[] query;
        try {
            query = buildMdnsQuery(host);
        } catch (IOException ignored) {
            return null;
        }

        try (DatagramSocket socket = new DatagramSocket()) {
            if (boundNetwork != null) {
                // Binding sends and receives the query through that specific Wi-Fi network.
                boundNetwork.bindSocket(socket);
            }
            socket.setSoTimeout(MDNS_TIMEOUT_MS);

            InetAddress group = InetAddress.getByName(MDNS_GROUP);
            DatagramPacket queryPacket = new DatagramPacket(query, query.length, group, MDNS_PORT);

            // Each attempt resends the same packet and keeps reading until its deadline; a receive
            // timeout moves on to the next attempt, and replies that parse to nothing keep the
            // loop reading. Replies longer than the 1500-byte buffer are truncated.
            for (int attempt = 0; attempt < MDNS_MAX_ATTEMPTS; attempt++) {
                socket.send(queryPacket);
                long deadline = System.currentTimeMillis() + MDNS_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    byte[] responseBuffer = new byte[1500];
                    DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
                    try {
                        socket.receive(responsePacket);
                    } catch (SocketTimeoutException ignored) {
                        break;
                    }
                    String resolved = parseMdnsIpv4(responsePacket.getData(), responsePacket.getLength(), host);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * The header is six 16-bit fields: id 0, flags 0, one question and no answer, authority or
     * additional records. Each label follows as a length byte and its bytes, then a zero byte ends
     * the name. Example: "printer.local" becomes 7 "printer" 5 "local" 0. Empty labels, as in
     * "a..b.local", or labels over 63 bytes throw, and queryMdnsIpv4 then returns null.
     */
    private byte[] buildMdnsQuery(final String host) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeShort(output, 0);
        writeShort(output, 0);
        writeShort(output, 1);
        writeShort(output, 0);
        writeShort(output, 0);
        writeShort(output, 0);

        for (String label : stripTrailingDot(host).split("\\.")) {
            byte[] bytes = label.getBytes("UTF-8");
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IOException("Invalid mDNS label.");
            }
            output.write(bytes.length);
            output.write(bytes);
        }
        output.write(0);
        writeShort(output, DNS_TYPE_A);
        // Class IN with the unicast-response bit set.
        writeShort(output, 0x8001);
        return output.toByteArray();
    }

    /**
     * The four section counts sit at header offsets 4, 6, 8 and 10; questions are skipped as a
     * name plus four bytes of type and class. Every record of the other three sections is then
     * walked as one list.
     */
    private String parseMdnsIpv4(final byte[] response, final int length, final String host) {
        if (length < 12) {
            return null;
        }

        int questionCount = readUnsignedShort(response, length, 4);
        int answerCount = readUnsignedShort(response, length, 6);
        int authorityCount = readUnsignedShort(response, length, 8);
        int additionalCount = readUnsignedShort(response, length, 10);
        if (questionCount < 0 || answerCount < 0 || authorityCount < 0 || additionalCount < 0) {
            return null;
        }

        int offset = 12;
        for (int index = 0; index < questionCount; index++) {
            offset = skipDnsName(response, length, offset);
            if (offset < 0 || offset + 4 > length) {
                return null;
            }
            offset += 4;
        }

        int recordCount = answerCount + authorityCount + additionalCount;
        String desiredHost = stripTrailingDot(host).toLowerCase();
        String firstIpv4 = null;
        for (int index = 0; index < recordCount; index++) {
            DnsNameResult nameResult = readDnsName(response, length, offset);
            // Each record needs 10 fixed bytes after its name: type, class, a 4-byte TTL that is
            // never read, and the data length. A truncated record ends the scan with whatever A
            // record was found so far.
            if (nameResult == null || nameResult.nextOffset + 10 > length) {
                return firstIpv4;
            }

            int recordOffset = nameResult.nextOffset;
            int type = readUnsignedShort(response, length, recordOffset);
            // Mask off the mDNS cache-flush bit.
            int recordClass = readUnsignedShort(response, length, recordOffset + 2) & 0x7fff;
            int dataLength = readUnsignedShort(response, length, recordOffset + 8);
            int dataOffset = recordOffset + 10;
            if (type < 0 || recordClass < 0 || dataLength < 0 || dataOffset + dataLength > length) {
                return firstIpv4;
            }

            // An A record whose name matches the query is returned at once; otherwise the first A
            // record of any name is kept as a fallback, so a reply about another host can still be
            // returned.
            if (type == DNS_TYPE_A && recordClass == DNS_CLASS_IN && dataLength == 4) {
                String resolved =
                    (response[dataOffset] & 0xff) + "." +
                    (response[dataOffset + 1] & 0xff) + "." +
                    (response[dataOffset + 2] & 0xff) + "." +
                    (response[dataOffset + 3] & 0xff);
                if (firstIpv4 == null) {
                    firstIpv4 = resolved;
                }
                if (stripTrailingDot(nameResult.name).toLowerCase().equals(desiredHost)) {
                    return resolved;
                }
            }

            offset = dataOffset + dataLength;
        }
        return firstIpv4;
    }

    /**
     * A length byte with both top bits set is a compression pointer whose other 14 bits, with the
     * next byte, give an earlier offset; for example C0 0C jumps to offset 12. nextOffset is fixed
     * at the first pointer because the name's in-place bytes end there. The jumps counter lets at
     * most nine pointers be followed, so pointer cycles end with null.
     */
    private DnsNameResult readDnsName(final byte[] response, final int length, final int start) {
        StringBuilder name = new StringBuilder();
        int offset = start;
        int nextOffset = -1;
        int jumps = 0;

        while (offset >= 0 && offset < length) {
            int labelLength = response[offset] & 0xff;
            if (labelLength == 0) {
                return new DnsNameResult(name.toString(), nextOffset < 0 ? offset + 1 : nextOffset);
            }

            // Compression pointer to an earlier name.
            if ((labelLength & 0xc0) == 0xc0) {
                if (offset + 1 >= length || jumps++ > 8) {
                    return null;
                }
                int pointer = ((labelLength & 0x3f) << 8) | (response[offset + 1] & 0xff);
                if (nextOffset < 0) {
                    nextOffset = offset + 2;
                }
                offset = pointer;
                continue;
            }

            // Length bytes with only one of the two top bits set are not valid labels and end
            // decoding with null.
            if ((labelLength & 0xc0) != 0 || offset + 1 + labelLength > length) {
                return null;
            }
            if (name.length() > 0) {
                name.append(".");
            }
            name.append(new String(response, offset + 1, labelLength));
            offset += 1 + labelLength;
        }
        return null;
    }

    private int skipDnsName(final byte[] response, final int length, final int start) {
        DnsNameResult result = readDnsName(response, length, start);
        return result == null ? -1 : result.nextOffset;
    }

    /**
     * Reads a big-endian unsigned value from 0 to 65535, or -1 when the two bytes would pass
     * length; callers treat any negative as malformed input.
     */
    private int readUnsignedShort(final byte[] bytes, final int length, final int offset) {
        if (offset < 0 || offset + 2 > length) {
            return -1;
        }
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Writes only the low 16 bits, high byte first, so 0x8001 becomes the bytes 80 01.
     */
    private void writeShort(final ByteArrayOutputStream output, final int value) {
        output.write((value >> 8) & 0xff);
        output.write(value & 0xff);
    }

    private String normalizeHost(final String rawHost) {
        if (rawHost == null) {
            return null;
        }
        String trimmed = rawHost.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        try {
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                String host = new URL(trimmed).getHost();
                return host == null || host.isEmpty() ? null : stripTrailingDot(host);
            }
        } catch (Exception ignored) {
            // Treat malformed URL syntax as a plain host below.
        }

        String authority = trimmed.split("/", 2)[0];
        int port = authority.indexOf(":");
        return stripTrailingDot(port > -1 ? authority.substring(0, port) : authority);
    }

    /**
     * Trims whitespace and every trailing dot, so "printer.local." becomes "printer.local"; a
     * string of only dots or spaces gives null.
     */
    private String stripTrailingDot(final String host) {
        String trimmed = host.trim();
        while (trimmed.endsWith(".")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? null : trimmed;
    }

    private boolean isIpv4(final String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int number = Integer.parseInt(part);
                if (number < 0 || number > 255) {
                    return false;
                }
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return true;
    }
}
