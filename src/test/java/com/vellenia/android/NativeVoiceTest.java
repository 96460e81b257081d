/*
 * Runs the NativeVoice plugin through the bridge, with shadows playing the audio hardware: a
 * microphone that returns a counting signal, an mp3 decoder that turns each input byte into one
 * sample, an extractor track holding CLIP, and an AudioTrack whose playback head moves in real
 * time. setUp installs these before starting the activity, then keeps one long-lived addListener
 * call whose results collect every voiceEvent; events() and awaitEvent() filter those by type and
 * state. Two tests cover capture and playback end to end, and three drive the framer, stream queue
 * and volume ramp directly.
 */
package com.vellenia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaDataSource;
import android.media.MediaFormat;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** NativeVoice's jobs through the bridge, with the device's audio hardware played by shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeVoiceTest.RealTimePlaybackHead.class)
public class NativeVoiceTest {
    /**
     * Stands in for the output device's playback head: it advances in real time after play(), up
     * to the frames written (Robolectric's head jumps to the end at once).
     */
    @Implements(AudioTrack.class)
    public static class RealTimePlaybackHead extends ShadowAudioTrack {
        /**
         * Bound to the shadowed track so the head position can use its sample rate.
         */
        @RealObject private AudioTrack track;
        /**
         * Stays -1 until the first play(); a later play() keeps the first start time.
         */
        private long playedAt = -1;
        /**
         * Only the left gain is kept; it is volatile because the test thread reads it after the
         * plugin sets it.
         */
        private volatile float volume = -1;

        @Implementation
        protected void native_setVolume(float left, float right) {
            volume = left;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            if (playedAt < 0) playedAt = System.nanoTime();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            if (playedAt < 0) return 0;
            // Gives the frames due since play(), capped at the count Robolectric treats as
            // written. For example, 0.25 s at 8000 Hz gives 2000, so a stop lands mid-clip instead
            // of at its end.
            long byTime = (System.nanoTime() - playedAt) * track.getSampleRate() / 1_000_000_000L;
            return (int) Math.min(super.getPlaybackHeadPosition(), byTime);
        }
    }

    /** One second of "mp3" at 8 kHz mono; the stand-in decoder turns each byte into one sample. */
    private static final byte[] CLIP = samples(8000, 1);

    private static byte[] samples(int length, int seed) {
        byte[] bytes = new byte[length];
        // Values run from 1 to 251 before the byte cast, and a different seed gives a different
        // pattern, so the chunks can be told apart.
        for (int index = 0; index < length; index += 1) bytes[index] = (byte) (index * seed % 251 + 1);
        return bytes;
    }

    private Bridge bridge;
    private AppHarness.Call events;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a counting signal, 512 samples each 32 ms as at 16 kHz.
        short[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps one millisecond per 16 samples, the pace of 16 kHz, so a 512-sample
                    // read takes 32 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException error) {
                    return 0;
                }
                // The counter sits in a one-element array so the anonymous class can advance it.
                // It carries on across reads, which the frame check in the capture test relies on.
                for (int index = 0; index < size; index += 1) buffer[offset + index] = next[0]++;
                return size;
            }
        });
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44_100, 1)).build())
            .build());
        // Each input byte becomes one little-endian 16-bit sample with that byte as the high half:
        // byte 0x05 is written as 00 05, the pattern the expected output rebuilds.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(1024, 2048,
            (in, out) -> {
                while (in.hasRemaining()) out.order(ByteOrder.LITTLE_ENDIAN).putShort((short) (in.get() << 8));
            }));
        // CLIP is served as an 8 kHz mono mp3 track, so its 8000 bytes decode to 8000 samples, the
        // 1000 ms asserted for play.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource((MediaDataSource) null),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1), CLIP);

        bridge = AppHarness.start().get().getBridge();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // A single built-in speaker as the communication device is what the running state reports
        // as route speaker.
        shadowOf(audio).setAvailableCommunicationDevices(Collections.singletonList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        events = voice("addListener", new JSObject().put("eventName", "voiceEvent"));
    }

    private AppHarness.Call voice(String method, JSObject data) {
        return AppHarness.call(bridge, "NativeVoice", method, data);
    }

    private List<JSObject> events(String type) {
        return events.results.stream().filter(event -> type.equals(event.getString("type"))).collect(Collectors.toList());
    }

    private JSObject awaitEvent(String type, String state) {
        AppHarness.waitFor(() -> events(type).stream().anyMatch(event -> state.equals(event.getString("state"))));
        // Returns the first matching event, so an earlier event of the same type and state wins
        // over later ones.
        return events(type).stream().filter(event -> state.equals(event.getString("state"))).findFirst().get();
    }

    private int pcmCount() {
        return events("pcm").size();
    }

    private void start() {
        voice("start", new JSObject().put("sampleRate", 16000)).result();
    }

    @Test
    public void capturesTheMicrophone() throws Exception {
        JSObject capabilities = voice("capabilities", new JSObject()).result();
        assertEquals(16000, capabilities.getInt("sampleRate"));
        assertEquals(512, capabilities.getInt("frameSamples"));
        JSONArray mimeTypes = capabilities.getJSONArray("playbackMimeTypes");
        assertEquals(1, mimeTypes.length());
        assertEquals("audio/mpeg", mimeTypes.getString(0));
        // Capture accepts only 16000; 44100 is refused with this message.
        assertEquals("sampleRate must be 16000", voice("start", new JSObject().put("sampleRate", 44100)).error());

        start();
        assertEquals("speaker", awaitEvent("state", "running").getString("route"));
        AppHarness.waitFor(() -> pcmCount() >= 3);
        List<JSObject> pcm = events("pcm");
        short[] first = new short[512];
        ByteBuffer.wrap(Base64.getDecoder().decode(pcm.get(0).getString("samples"))).order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer().get(first);
        // Each frame holds 512 consecutive counter values, so no sample was dropped or reordered
        // within it, and seq grows by one per frame.
        for (int index = 1; index < 512; index += 1) assertEquals((short) (first[0] + index), first[index]);
        for (int index = 1; index < 3; index += 1) {
            assertEquals(pcm.get(0).getLong("seq") + index, pcm.get(index).getLong("seq"));
        }

        voice("setInputEnabled", new JSObject().put("enabled", false)).result();
        int muted = pcmCount();
        // 200 ms is about six reads at 32 ms each; idling the main looper flushes anything posted
        // before the count is checked again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(muted, pcmCount());
        voice("setInputEnabled", new JSObject().put("enabled", true)).result();
        // Waits for at least two new frames after unmuting.
        AppHarness.waitFor(() -> pcmCount() > muted + 1);

        voice("stop", new JSObject()).result();
        awaitEvent("state", "stopped");
    }

    @Test
    public void playsClipsAndStreams() throws Exception {
        assertEquals("volume must be 0..1 and rampMs must be non-negative",
            voice("setPlaybackVolume", new JSObject().put("volume", 1.5).put("rampMs", 0)).error());
        // Set before start with a 50 ms ramp, then checked on the clip's track below.
        voice("setPlaybackVolume", new JSObject().put("volume", 0.8).put("rampMs", 50)).result();
        start();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        AtomicReference<AudioTrack> clipTrack = new AtomicReference<>();
        // The listener sees every buffer written to any track and can run off the test thread,
        // hence the lock. compareAndSet keeps only the first track, which is the clip's.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
            clipTrack.compareAndSet(null, track);
        });

        JSObject clip = new JSObject().put("playbackId", "p1").put("mimeType", "audio/mpeg")
            .put("audioBase64", Base64.getEncoder().encodeToString(CLIP));
        assertEquals(1000, voice("play", clip).result().getInt("durationMs"));
        awaitEvent("playback", "started");
        // The clock passes the 50 ms ramp: the playing track reaches the requested volume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(0.8f, ((RealTimePlaybackHead) Shadow.extract(clipTrack.get())).volume, 1e-6);
        long position = voice("stopPlayback", new JSObject().put("playbackId", "p1")).result().getLong("positionMs");
        // With the real-time head, stopping mid-clip gives a position strictly inside the clip,
        // and the stopped event repeats it.
        assertTrue(String.valueOf(position), position > 0 && position < 1000);
        assertEquals(position, awaitEvent("playback", "stopped").getLong("positionMs"));

        JSObject stream = new JSObject().put("playbackId", "s1").put("format", "pcm_s16le")
            .put("sampleRate", 24000).put("channels", 1);
        // Copying through toString leaves stream untouched while the copy's rate changes to one
        // the stream refuses.
        assertEquals("Expected pcm_s16le, 24000 Hz, mono", voice("playStreamStart", new JSObject(stream.toString())
            .put("sampleRate", 16000)).error());
        voice("playStreamStart", stream).result();
        byte[][] chunks = {samples(4800, 3), samples(4800, 7)};
        for (int index = 0; index < 2; index += 1) {
            // Sequence numbers start at 4 here, and each append must follow the previous one.
            voice("playStreamAppend", new JSObject().put("playbackId", "s1").put("seq", 4 + index)
                .put("audioBase64", Base64.getEncoder().encodeToString(chunks[index]))).result();
        }
        // 7 after 5 skips 6, so it is refused.
        assertEquals("Stream sequence must be consecutive", voice("playStreamAppend", new JSObject()
            .put("playbackId", "s1").put("seq", 7).put("audioBase64", Base64.getEncoder().encodeToString(chunks[0]))).error());
        voice("playStreamEnd", new JSObject().put("playbackId", "s1")).result();
        JSObject ended = awaitEvent("playback", "ended");
        assertEquals("s1", ended.getString("playbackId"));
        // Two 4800-byte chunks hold 4800 16-bit mono samples in all, which at 24 kHz is 200 ms.
        assertEquals(200, ended.getInt("durationMs"));
        // The decoder's samples (each clip byte as a sample's high byte), then the chunks, unchanged.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The written bytes must be the decoded clip followed by both chunks unchanged and in
        // order, with nothing else between them.
        for (byte sample : CLIP) expected.write(new byte[] {0, sample});
        expected.write(chunks[0]);
        expected.write(chunks[1]);
        synchronized (written) {
            assertArrayEquals(expected.toByteArray(), written.toByteArray());
        }
    }

    @Test
    public void framerCarriesPartialFramesOver() {
        NativeVoiceFramer framer = new NativeVoiceFramer();
        List<String> frames = new ArrayList<>();
        short[] samples = new short[300];
        for (int index = 0; index < 300; index += 1) samples[index] = (short) (index - 150);
        // 300 samples fall short of a 512-sample frame, so nothing is emitted yet.
        framer.append(samples, 300, frames::add);
        assertEquals(0, frames.size());
        // 600 samples give one 1024-byte frame and leave 88 carried over.
        framer.append(samples, 300, frames::add);
        assertEquals(1, frames.size());
        byte[] frame = Base64.getDecoder().decode(frames.get(0));
        assertEquals(1024, frame.length);
        // Sample 300 of the frame is the first sample of the second call, little-endian.
        assertEquals(-150, (short) ((frame[601] << 8) | (frame[600] & 0xff)));
        framer.clear();
        framer.append(samples, 300, frames::add);
        assertEquals(1, frames.size());
        assertThrows(IllegalArgumentException.class, () -> framer.append(samples, 301, frames::add));
    }

    @Test
    public void streamQueueWrapsAndKeepsSequence() {
        NativeVoiceStreamQueue queue = new NativeVoiceStreamQueue();
        // Negative starts are rejected, and after 10 only 11 is accepted, since 12 would skip one.
        assertThrows(IllegalArgumentException.class, () -> queue.beginAppend(-1));
        queue.beginAppend(10);
        assertThrows(IllegalArgumentException.class, () -> queue.beginAppend(12));
        queue.beginAppend(11);

        byte[] fill = new byte[NativeVoiceStreamQueue.CAPACITY - 10];
        queue.appendBytes(fill, fill.length);
        // CAPACITY - 10 bytes are held, which leaves room for only 10, so 20 more are refused.
        assertThrows(IllegalStateException.class, () -> queue.appendBytes(new byte[20], 20));
        assertEquals(fill.length, queue.read(new byte[fill.length]));
        // 20 bytes now wrap: 10 at the end of the ring and 10 at its start.
        byte[] wrapped = new byte[21];
        for (int index = 0; index < 21; index += 1) wrapped[index] = (byte) (index + 1);
        queue.appendBytes(wrapped, 21);
        byte[] out = new byte[32];
        // Of the 21 bytes appended only 20 come back, in order across the wrap.
        assertEquals(20, queue.read(out));
        for (int index = 0; index < 20; index += 1) assertEquals(index + 1, out[index]);
        queue.end();
        assertTrue(queue.drained());
        assertThrows(IllegalArgumentException.class, () -> queue.appendBytes(new byte[2], 2));
    }

    @Test
    public void volumeRampRetargetsFromItsCurrentValue() {
        NativeVoiceVolumeRamp ramp = new NativeVoiceVolumeRamp();
        // Starting from 1, a 200 ms ramp to 0 stands at 0.75 after 50 ms.
        ramp.setTarget(0, 200, 1000);
        assertEquals(0.75f, ramp.valueAt(1050), 1e-6);
        // Retargeting starts from the current 0.75 rather than from either end. Halfway through
        // the new 100 ms ramp the value is 0.875, and at 1150 it holds 1 and is no longer ramping.
        ramp.setTarget(1, 100, 1050);
        assertEquals(0.75f, ramp.valueAt(1050), 1e-6);
        assertEquals(0.875f, ramp.valueAt(1100), 1e-6);
        assertTrue(ramp.isRamping(1100));
        assertEquals(1f, ramp.valueAt(1150), 1e-6);
        assertTrue(!ramp.isRamping(1150));
        assertThrows(IllegalArgumentException.class, () -> ramp.setTarget(Double.NaN, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> ramp.setTarget(0.5, -1, 0));
    }
}
