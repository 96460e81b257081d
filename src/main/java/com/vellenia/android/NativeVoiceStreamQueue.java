/*
 * Ring buffer of 24 kHz 16-bit PCM bytes between a producer and a consumer, with every method
 * synchronized on the instance. The producer calls beginAppend with consecutive sequence numbers
 * and then appendBytes, and calls end when finished. The consumer loops over awaitData, read and
 * drained, while close wakes waiters and discards what is buffered.
 */
package com.vellenia.android;

final class NativeVoiceStreamQueue {
  static final int SAMPLE_RATE = 24_000;
  /**
   * Four seconds at two bytes per sample: 24,000 * 2 * 4 = 192,000 bytes.
   */
  static final int CAPACITY = SAMPLE_RATE * Short.BYTES * 4;

  private final byte[] bytes = new byte[CAPACITY];
  /**
   * -1 means no chunk has arrived yet, so the first sequence may be any non-negative value.
   */
  private long lastSeq = -1;
  private int head;
  private int size;
  private boolean ended;
  private boolean closed;

  synchronized void beginAppend(long seq) {
    checkSequence(seq);
    lastSeq = seq;
  }

  private void checkSequence(long seq) {
    if (closed || ended) throw new IllegalArgumentException("Stream is closed");
    // After sequence 4, only 5 is accepted.
    if (seq < 0 || (lastSeq >= 0 && seq != lastSeq + 1)) {
      throw new IllegalArgumentException("Stream sequence must be consecutive");
    }
  }

  synchronized void appendBytes(byte[] input, int count) {
    if (closed || ended) throw new IllegalArgumentException("Stream is closed");
    // A chunk that does not fit is rejected whole, leaving the buffer unchanged.
    if (count > CAPACITY - size) throw new IllegalStateException("Stream queue full");
    // The copy wraps: with tail 191,990 and count 20, ten bytes go at the end and ten at index 0.
    int tail = (head + size) % CAPACITY;
    int first = Math.min(count, CAPACITY - tail);
    System.arraycopy(input, 0, bytes, tail, first);
    System.arraycopy(input, first, bytes, 0, count - first);
    size += count;
    notifyAll();
  }

  synchronized int read(byte[] output) {
    // Rounded down to an even count so a sample is never split; an odd trailing byte waits for its
    // partner.
    int count = Math.min(output.length, size) & ~1;
    int first = Math.min(count, CAPACITY - head);
    System.arraycopy(bytes, head, output, 0, first);
    System.arraycopy(bytes, 0, output, first, count - first);
    head = (head + count) % CAPACITY;
    size -= count;
    return count;
  }

  synchronized void end() {
    ended = true;
    notifyAll();
  }

  synchronized boolean drained() {
    // Counts as drained once ended with less than one full sample left, so a lone odd byte does
    // not hold it open.
    return ended && size < Short.BYTES;
  }

  synchronized void awaitData() throws InterruptedException {
    // A wait of at most 5 ms that appendBytes, end or close cut short; callers recheck state after
    // it returns.
    if (!closed && size < Short.BYTES && !ended) wait(5);
  }

  synchronized void close() {
    closed = true;
    size = 0;
    notifyAll();
  }
}
