/*
 * Produces a linear volume fade toward a target over a set time, evaluated on demand at a
 * caller-supplied millisecond clock. setTarget starts each new fade from the level at that moment,
 * so retargeting mid-fade does not jump.
 */
package com.vellenia.android;

final class NativeVoiceVolumeRamp {
  private float from = 1f;
  private float target = 1f;
  private long startedAtMs;
  private double durationMs;

  synchronized void setTarget(double volume, double rampMs, long nowMs) {
    if (!Double.isFinite(volume)
        || volume < 0
        || volume > 1
        || !Double.isFinite(rampMs)
        || rampMs < 0) {
      throw new IllegalArgumentException("volume must be 0..1 and rampMs must be non-negative");
    }
    // Going from 1 to 0 over 200 ms, a retarget at 50 ms starts from 0.75.
    from = valueAt(nowMs);
    target = (float) volume;
    startedAtMs = nowMs;
    durationMs = rampMs;
  }

  synchronized float valueAt(long nowMs) {
    // A zero duration jumps straight to the target.
    if (durationMs == 0) return target;
    long elapsed = nowMs - startedAtMs;
    if (elapsed <= 0) return from;
    if (elapsed >= durationMs) return target;
    // From 0.2 to 1.0 over 400 ms, at 100 ms elapsed: 0.2 + 0.8 * 0.25 = 0.4.
    return (float) (from + (target - from) * (elapsed / durationMs));
  }

  synchronized boolean isRamping(long nowMs) {
    return from != target && durationMs > 0 && nowMs - startedAtMs < durationMs;
  }
}
