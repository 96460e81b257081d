/*
 * Splits messages of at most 16 KiB into frames and rebuilds them. Each frame is one header byte
 * plus payload: bit 0 marks the first frame and bit 1 the last. accept keeps the partial message
 * in incoming between calls, returning null until the last frame arrives, and clear discards it.
 */
package com.vellenia.android;

import java.io.ByteArrayOutputStream;

final class BleFrames {
    private ByteArrayOutputStream incoming;

    byte[] accept(byte[] value) {
        if (value == null || value.length < 2 || (value[0] & 0xFF) > 3) {
            throw new IllegalArgumentException("ONBOARDING_INVALID_FRAME");
        }
        if ((value[0] & 1) != 0) {
            if (incoming != null) throw new IllegalArgumentException("ONBOARDING_INVALID_FRAME");
            incoming = new ByteArrayOutputStream();
        }
        // A middle or last frame with no open message is rejected, as is a total above 16384
        // payload bytes.
        if (incoming == null || incoming.size() + value.length - 1 > 16 * 1024) {
            throw new IllegalArgumentException("ONBOARDING_INVALID_FRAME");
        }
        incoming.write(value, 1, value.length - 1);
        if ((value[0] & 2) == 0) return null;
        byte[] message = incoming.toByteArray();
        incoming = null;
        return message;
    }

    void clear() { incoming = null; }

    static byte[] fragment(byte[] message, int offset, int maxFragment) {
        if (message.length == 0 || message.length > 16 * 1024 || offset < 0 || offset >= message.length || maxFragment < 1) {
            throw new IllegalArgumentException("ONBOARDING_INVALID_FRAME");
        }
        int end = Math.min(message.length, offset + maxFragment);
        byte[] out = new byte[end - offset + 1];
        // For a 5-byte message with maxFragment 2, offsets 0, 2 and 4 give headers 1, 0 and 2; a
        // message that fits in one frame gets 3.
        out[0] = (byte) ((offset == 0 ? 1 : 0) | (end == message.length ? 2 : 0));
        System.arraycopy(message, offset, out, 1, out.length - 1);
        return out;
    }
}
