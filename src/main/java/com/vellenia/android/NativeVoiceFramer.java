/*
 * Packs 16-bit samples into fixed 512-sample frames of little-endian bytes and hands each full
 * frame to a callback as Base64 text. A partial frame carries over between append calls until it
 * fills, and clear drops it; at 16 kHz one frame is 32 ms.
 */
package com.vellenia.android;

import java.util.Base64;
import java.util.function.Consumer;

final class NativeVoiceFramer {
  static final int SAMPLE_RATE = 16_000;
  static final int FRAME_SAMPLES = 512;

  private final byte[] frame = new byte[FRAME_SAMPLES * Short.BYTES];
  private int samples;

  void append(short[] input, int count, Consumer<String> sendFrame) {
    if (count < 0 || count > input.length) {
      throw new IllegalArgumentException("Invalid sample count");
    }
    for (int i = 0; i < count; i += 1) {
      // Low byte first: sample 0x1234 is stored as 0x34 then 0x12.
      frame[samples * Short.BYTES] = (byte) input[i];
      frame[samples * Short.BYTES + 1] = (byte) (input[i] >> 8);
      samples += 1;
      if (samples == FRAME_SAMPLES) {
        // The frame array is reused, so it is encoded into a new string before being overwritten;
        // one append may call sendFrame several times.
        sendFrame.accept(Base64.getEncoder().encodeToString(frame));
        samples = 0;
      }
    }
  }

  void clear() {
    samples = 0;
  }
}
