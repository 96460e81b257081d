/*
 * Decodes an in-memory MP3 or AAC/MP4 clip into interleaved signed 16-bit PCM, and reports which
 * of those formats the device can decode. decode serves the bytes to a MediaExtractor through an
 * anonymous MediaDataSource and picks the first track whose MIME matches. It then runs a
 * synchronous loop that queues compressed samples into a MediaCodec and copies decoded output into
 * a byte stream until the end-of-stream flag appears. The loop stops early on cancellation, on ten
 * seconds without progress, or on a format change mid-stream, and the codec and extractor are
 * released on every exit. codecMime maps the caller's MIME to the decoder MIME used by both
 * playbackMimeTypes and decode.
 */
package com.vellenia.android;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class NativeVoiceDecoder {
  /**
   * Microseconds per dequeue attempt, so one loop pass waits at most about 20 ms before
   * cancellation and the stall deadline are checked again.
   */
  private static final int TIMEOUT_US = 10_000;

  static final class Audio {
    final byte[] pcm;
    final int sampleRate;
    final int channels;

    Audio(byte[] pcm, int sampleRate, int channels) {
      this.pcm = pcm;
      this.sampleRate = sampleRate;
      this.channels = channels;
    }

    /**
     * Bytes divided by bytes per frame; for example 96,000 bytes of stereo gives 96,000 / 4 =
     * 24,000 frames.
     */
    long frames() {
      return pcm.length / (channels * 2);
    }

    /**
     * Multiplies before dividing, in long arithmetic, and truncates; 24,000 frames at 48,000 Hz
     * gives 500 ms.
     */
    long durationMs() {
      return frames() * 1000L / sampleRate;
    }
  }

  /**
   * A type is listed only if a regular decoder accepts a mono 44.1 kHz format for its mapped MIME,
   * and the list keeps the order of the array below.
   */
  static List<String> playbackMimeTypes() {
    List<String> mimes = new ArrayList<>();
    MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    for (String mime : new String[] { "audio/mpeg", "audio/mp4", "audio/aac" }) {
      if (codecs.findDecoderForFormat(MediaFormat.createAudioFormat(codecMime(mime), 44_100, 1)) != null) {
        mimes.add(mime);
      }
    }
    return mimes;
  }

  /**
   * isCancelled is polled once per loop pass; any failure, including cancellation, surfaces as
   * IOException.
   */
  static Audio decode(byte[] encoded, String mime, BooleanSupplier isCancelled) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      // Extract directly from the prepared bytes.
      extractor.setDataSource(new MediaDataSource() {
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
          // Follows the readAt contract: a zero-size request returns 0, and a position past the
          // end returns -1 to signal end of data.
          if (size == 0) return 0;
          if (position < 0 || position >= encoded.length) return -1;
          // Clips the copy to the bytes left; the int casts hold because position is already below
          // encoded.length.
          int count = (int) Math.min(size, encoded.length - position);
          System.arraycopy(encoded, (int) position, buffer, offset, count);
          return count;
        }

        @Override
        public long getSize() {
          return encoded.length;
        }

        @Override
        public void close() {}
      });

      MediaFormat format = null;
      // Takes the first track of the given MIME type; image and subtitle tracks in an MP4 are
      // skipped.
      for (int i = 0; i < extractor.getTrackCount(); i += 1) {
        format = extractor.getTrackFormat(i);
        if (codecMime(mime).equals(format.getString(MediaFormat.KEY_MIME))) {
          extractor.selectTrack(i);
          break;
        }
        // Cleared so that, when no track matches, the last inspected format does not get past the
        // null check below.
        format = null;
      }
      if (format == null) throw new IOException("Unsupported audio track");
      // Asks the decoder for 16-bit output; the format-change branch rejects any other encoding it
      // reports.
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);

      String codecName = format.getString(MediaFormat.KEY_MIME);
      codec = MediaCodec.createDecoderByType(codecName);
      codec.configure(format, null, null, 0);
      codec.start();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // Container values serve only as defaults; an output format change before any PCM is written
      // replaces them.
      int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // Stall deadline, pushed ten seconds ahead whenever an input buffer is queued or an output
      // event arrives.
      long stalledAt = SystemClock.elapsedRealtime() + 10_000L;
      boolean sawInputEnd = false;
      boolean sawOutputEnd = false;

      while (!sawOutputEnd) {
        if (isCancelled.getAsBoolean()) throw new IOException("Playback cancelled");
        if (SystemClock.elapsedRealtime() > stalledAt) {
          throw new IOException("Decoder stalled");
        }

        if (!sawInputEnd) {
          int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
          if (inputIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inputIndex);
            if (input == null) throw new IOException("Missing decoder buffer");
            int size = extractor.readSampleData(input, 0);
            // A negative size means the extractor has no samples left, so an empty buffer carrying
            // the end-of-stream flag is queued once and input stops.
            if (size < 0) {
              codec.queueInputBuffer(
                  inputIndex,
                  0,
                  0,
                  0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM
              );
              sawInputEnd = true;
            } else {
              codec.queueInputBuffer(
                  inputIndex,
                  0,
                  size,
                  extractor.getSampleTime(),
                  0
              );
              // Advancing only after queuing keeps each sample from being read twice or skipped.
              extractor.advance();
            }
            stalledAt = SystemClock.elapsedRealtime() + 10_000L;
          }
        }

        int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat next = codec.getOutputFormat();
          int nextSampleRate = next.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          int nextChannels = next.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          // A rate or channel change is allowed only while nothing has been written, because the
          // collected bytes would otherwise mix two layouts under one header.
          if (out.size() > 0 && (nextSampleRate != sampleRate || nextChannels != channels)) {
            throw new IOException("Changing audio format");
          }
          // A missing key is accepted, which leaves the 16-bit output that was requested.
          if (next.containsKey(MediaFormat.KEY_PCM_ENCODING)
              && next.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) {
            throw new IOException("Unsupported PCM encoding");
          }
          sampleRate = nextSampleRate;
          channels = nextChannels;
          stalledAt = SystemClock.elapsedRealtime() + 10_000L;
        } else if (outputIndex >= 0) {
          try {
            // Codec-config and empty buffers carry no PCM, but their end-of-stream flag is still
            // checked below.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              ByteBuffer output = codec.getOutputBuffer(outputIndex);
              if (output == null) throw new IOException("Missing decoded audio");
              ((Buffer) output).position(info.offset);
              ((Buffer) output).limit(info.offset + info.size);
              // Position and limit bound the copy to exactly info.size valid bytes.
              byte[] chunk = new byte[info.size];
              output.get(chunk);
              out.write(chunk, 0, chunk.length);
            }
            sawOutputEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          } finally {
            // Returned in finally, so the buffer goes back to the codec even if the copy throws.
            codec.releaseOutputBuffer(outputIndex, false);
          }
          stalledAt = SystemClock.elapsedRealtime() + 10_000L;
        }
      }
      // Output must be mono or stereo, non-empty and whole frames; stereo, for example, needs a
      // multiple of 4 bytes.
      if (sampleRate <= 0
          || (channels != 1 && channels != 2)
          || out.size() == 0
          || out.size() % (channels * 2) != 0) {
        throw new IOException("Invalid decoded audio");
      }
      return new Audio(out.toByteArray(), sampleRate, channels);
    } finally {
      if (codec != null) codec.release();
      extractor.release();
    }
  }

  /**
   * Both audio/aac and audio/mp4 use the AAC decoder; an unknown type maps to null.
   */
  static String codecMime(String mime) {
    switch (mime) {
      case "audio/aac":
      case "audio/mp4":
        return MediaFormat.MIMETYPE_AUDIO_AAC;
      case "audio/mpeg":
        return MediaFormat.MIMETYPE_AUDIO_MPEG;
      default:
        return null;
    }
  }
}
