/*
 * Bridges a JavaScript voice client to Android audio. It captures 16 kHz mono microphone PCM in
 * communication mode with speaker routing, audio focus and optional echo cancellation and noise
 * suppression, and it streams the encoded frames as "voiceEvent" notifications. It also plays
 * either a whole decoded clip through a static track or appended raw PCM chunks through a
 * streaming track. Both track types join the recorder's audio session and follow one shared volume
 * ramp. Plugin methods and lifecycle hooks post their work to the main handler, which serialises
 * session and playback changes. Capture and playback threads report back through main.post. A
 * session starts through start, an optional permission callback, then completeStart, which runs
 * acquireFocus and activate in that order; deactivate undoes activate and restores the saved audio
 * mode and route.
 */
package com.vellenia.android;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Work on the session, playback, pendingStarts and focus fields runs inside main.post. The capture
 * and output threads share data through the volatile flags, the frames lock and the Playback
 * monitor.
 */
@CapacitorPlugin(
		name = "NativeVoice",
		permissions = { @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO) })
public class NativeVoicePlugin extends Plugin {

	// A pcm event tagged with the input version current when it was captured, so drainFrames can
	// drop frames recorded before the latest enable toggle or deactivation.
	private static final class Frame {
		final int version;
		final JSObject event;

		Frame(int version, JSObject event) {
			this.version = version;
			this.event = event;
		}
	}

	// One capture run. Its id is what every start call receives, and it survives suspend and
	// resume because only stopSession discards the object.
	private static final class Session {
		final String id = UUID.randomUUID().toString();
		final AtomicLong seq = new AtomicLong();
		final ArrayDeque<Frame> frames = new ArrayDeque<>();
		volatile boolean inputEnabled = true;
		/**
		 * Bumped on every input enable change and on each deactivate. Frames and framer state
		 * captured under an older value are discarded.
		 */
		volatile int inputVersion;
		AudioRecord recorder;
		AcousticEchoCanceler aec;
		NoiseSuppressor suppressor;
		Thread captureThread;
		volatile boolean running;
		/**
		 * Guarded by the frames lock. It keeps at most one drainFrames post outstanding, however
		 * many frames arrive before it runs.
		 */
		boolean drainScheduled;
	}

	// One playback attempt. A clip has a call that is resolved once audio starts. A stream has no
	// call but has a queue. The append fields carry one in-flight playStreamAppend across its
	// retries on the main thread.
	private static final class Playback {
		final String id;
		final PluginCall call;
		final int audioSessionId;
		AudioTrack track;
		NativeVoiceStreamQueue stream;
		volatile long durationMs;
		int sampleRate;
		/**
		 * Last known position, used once the track is gone. cancelPlayback and the playback
		 * thread's exit path store it.
		 */
		long positionMs;
		boolean started;
		volatile boolean cancelled;
		PluginCall appendCall;
		InputStream appendInput;
		Runnable appendRetry;
		byte[] appendBytes;
		/**
		 * Decoded bytes read into appendBytes that the queue has not yet accepted. Zero means the
		 * next step reads fresh input.
		 */
		int appendCount;

		Playback(String id, PluginCall call, int audioSessionId) {
			this.id = id;
			this.call = call;
			this.audioSessionId = audioSessionId;
		}

		/**
		 * Converts the head position in frames to milliseconds and caps it at durationMs. For
		 * example, a head of 12000 frames at 24000 Hz gives 500 ms. The head is read as unsigned
		 * because the platform returns it as a wrapping int.
		 */
		synchronized long position() {
			if (track == null) {
				return positionMs;
			}
			return Math.min(
					durationMs,
					Integer.toUnsignedLong(track.getPlaybackHeadPosition()) * 1000L / sampleRate);
		}
	}

	// Used for the focus request and for both track builders, so playback is routed and ducked as
	// voice communication like the capture.
	private static AudioAttributes voiceAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build();
	}

	private Handler main;
	private AudioManager manager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private AudioFocusRequest focusRequest;
	private Session session;
	private Playback playback;
	// Outlives individual playbacks, so a new track starts at the ramp's current value, and a
	// volume set while idle applies to the next playback.
	private final NativeVoiceVolumeRamp playbackVolume = new NativeVoiceVolumeRamp();
	// Held as a single instance so main.removeCallbacks can cancel a pending tick before a new
	// ramp restarts it.
	private final Runnable playbackVolumeTick = this::updatePlaybackVolume;
	// Start calls waiting on permission or activation. The first entry is the call the permission
	// request was made with.
	private final List<PluginCall> pendingStarts = new ArrayList<>();
	private boolean paused;
	private boolean destroyed;
	// Set by a transient focus loss. While set, resumeSession does nothing until focus is
	// regained.
	private boolean focusInterrupted;
	// Marks previousMode, previousSpeaker and previousDevice as valid, so deactivate restores them
	// once and later calls skip the restore.
	private boolean savedAudio;
	private int previousMode;
	private boolean previousSpeaker;
	private AudioDeviceInfo previousDevice;
	// Reported by capabilities. Set from availability at load, then recomputed by each activate
	// from whether the effect really enabled.
	private String echoCancellation;

	@Override
	public void load() {
		main = new Handler(Looper.getMainLooper());
		manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		echoCancellation = AcousticEchoCanceler.isAvailable() ? "hardware" : "none";
	}

	@PluginMethod
	public void capabilities(PluginCall call) {
		// The playbackVolume and playbackStreaming flags are constant. A RuntimeException while
		// building the reply, such as from the decoder's MIME list, becomes a VOICE_UNAVAILABLE
		// rejection.
		main.post(() -> {
			try {
				call.resolve(
						new JSObject()
								.put("version", 1)
								.put("echoCancellation", echoCancellation)
								.put("sampleRate", NativeVoiceFramer.SAMPLE_RATE)
								.put("frameSamples", NativeVoiceFramer.FRAME_SAMPLES)
								.put("playbackVolume", true)
								.put("playbackStreaming", true)
								.put(
										"playbackMimeTypes",
										new JSArray(NativeVoiceDecoder.playbackMimeTypes())));
			} catch (RuntimeException ex) {
				call.reject("Native voice capabilities unavailable", "VOICE_UNAVAILABLE");
			}
		});
	}

	@PluginMethod
	public void start(PluginCall call) {
		main.post(() -> {
			// call.getInt may return null. Comparing through Integer.valueOf(...).equals rejects a
			// missing rate as well as any other value.
			if (!Integer.valueOf(NativeVoiceFramer.SAMPLE_RATE).equals(call.getInt("sampleRate"))) {
				call.reject("sampleRate must be 16000", "VOICE_INVALID_ARGUMENT");
				return;
			}
			if (destroyed || paused) {
				call.reject("Voice activity is unavailable", "VOICE_INTERRUPTED");
				return;
			}
			// A start while a session exists succeeds at once with the same id, so repeated starts
			// are idempotent.
			if (session != null) {
				call.resolve(new JSObject().put("sessionId", session.id));
				return;
			}

			// Concurrent starts are coalesced. Only the first one drives permission and
			// activation, and completeStart or rejectStarts settles every queued call together.
			pendingStarts.add(call);
			if (pendingStarts.size() > 1) {
				return;
			}
			if (getPermissionState("microphone") == PermissionState.GRANTED) {
				completeStart();
				return;
			}
			try {
				requestPermissionForAlias("microphone", call, "microphoneResult");
			} catch (RuntimeException ex) {
				rejectStarts("Microphone permission unavailable", "VOICE_PERMISSION_DENIED");
			}
		});
	}

	@PermissionCallback
	private void microphoneResult(PluginCall call) {
		main.post(() -> {
			// Ignores a callback that no longer matches the head of the queue, for example after
			// stop or destroy emptied it.
			if (pendingStarts.isEmpty() || pendingStarts.get(0) != call) {
				return;
			}
			if (getPermissionState("microphone") != PermissionState.GRANTED) {
				rejectStarts("Microphone permission denied", "VOICE_PERMISSION_DENIED");
				return;
			}
			// While paused the call stays queued, and handleOnResume completes it once the app is
			// in the foreground again.
			if (!paused) {
				completeStart();
			}
		});
	}

	// Focus is acquired before activation, and the session is assigned first so stopSession can
	// find and undo a partial activation. That undo releases the recorder, restores the saved mode
	// and route, and abandons focus before every queued start is rejected.
	private void completeStart() {
		if (pendingStarts.isEmpty() || destroyed) {
			return;
		}
		session = new Session();
		try {
			acquireFocus(session);
			activate(session);
			stateEvent("running");
			JSObject result = new JSObject().put("sessionId", session.id);
			for (PluginCall pending : pendingStarts) {
				pending.resolve(result);
			}
			pendingStarts.clear();
		} catch (RuntimeException ex) {
			stopSession();
			rejectStarts("Unable to start native voice", "VOICE_START_FAILED");
			errorEvent("VOICE_START_FAILED", "Unable to start native voice");
		}
	}

	private void rejectStarts(String message, String code) {
		for (PluginCall pending : pendingStarts) {
			pending.reject(message, code);
		}
		pendingStarts.clear();
	}

	@PluginMethod
	public void stop(PluginCall call) {
		main.post(() -> {
			// Queued starts are rejected before the session stops. The call resolves even when
			// nothing was running.
			rejectStarts("Voice start cancelled", "VOICE_STOPPED");
			stopSession();
			call.resolve(new JSObject());
		});
	}

	@PluginMethod
	public void setInputEnabled(PluginCall call) {
		main.post(() -> {
			Boolean enabled = call.getBoolean("enabled");
			if (enabled == null) {
				call.reject("enabled is required", "VOICE_INVALID_ARGUMENT");
				return;
			}
			if (session == null) {
				call.reject("Voice is not running", "VOICE_NOT_RUNNING");
				return;
			}
			// Only a real change bumps the version and drops queued frames. A repeated value
			// leaves in-flight frames untouched.
			if (session.inputEnabled != enabled) {
				session.inputEnabled = enabled;
				session.inputVersion++;
				synchronized (session.frames) {
					session.frames.clear();
				}
			}
			call.resolve(new JSObject());
		});
	}

	// The listener captures its session and compares itself with focusListener, so callbacks from
	// an earlier session or a replaced listener are ignored. A transient loss suspends and keeps
	// the session. A permanent loss suspends and then ends it, emitting "interrupted" followed by
	// "stopped". A gain clears the interruption and resumes. A denied request throws, and callers
	// treat that as a start or resume failure.
	private void acquireFocus(Session owner) {
		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int change) {
				main.post(() -> {
					if (session != owner || focusListener != this) {
						return;
					}
					if (change == AudioManager.AUDIOFOCUS_GAIN) {
						focusInterrupted = false;
						resumeSession();
					} else if (change == AudioManager.AUDIOFOCUS_LOSS) {
						suspendSession();
						stopSession();
					} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
							|| change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
						focusInterrupted = true;
						suspendSession();
					}
				});
			}
		};
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// With setWillPauseWhenDucked(true) the system delivers ducking to the listener as
			// LOSS_TRANSIENT_CAN_DUCK instead of lowering volume itself, so the session suspends
			// in that case too.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(voiceAttributes())
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener, main)
					.build();
			result = manager.requestAudioFocus(focusRequest);
		} else {
			result = manager.requestAudioFocus(
					focusListener,
					AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			throw new IllegalStateException("Audio focus denied");
		}
	}

	// Callable when no focus is held. Both fields are cleared so resumeSession knows it must
	// request focus again.
	private void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
			manager.abandonAudioFocusRequest(focusRequest);
		} else if (focusListener != null) {
			manager.abandonAudioFocus(focusListener);
		}
		focusRequest = null;
		focusListener = null;
	}

	// The current mode, speaker flag and communication device are saved, and savedAudio is set,
	// before anything changes. A throw at any later step therefore still lets deactivate restore
	// them. On Android S and later, activation fails if no built-in speaker can be selected as the
	// communication device.
	private void activate(Session owner) {
		previousMode = manager.getMode();
		previousSpeaker = manager.isSpeakerphoneOn();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			previousDevice = manager.getCommunicationDevice();
		}
		savedAudio = true;
		manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			boolean routed = false;
			for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
				if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
					routed = manager.setCommunicationDevice(device);
					break;
				}
			}
			if (!routed) {
				throw new IllegalStateException("Speaker unavailable");
			}
		} else {
			manager.setSpeakerphoneOn(true);
		}

		int min = AudioRecord.getMinBufferSize(
				NativeVoiceFramer.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (min <= 0) {
			throw new IllegalStateException("Voice recording unavailable");
		}
		owner.recorder = new AudioRecord.Builder()
				.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
				.setAudioFormat(new AudioFormat.Builder()
						.setSampleRate(NativeVoiceFramer.SAMPLE_RATE)
						.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.build())
				.setBufferSizeInBytes(Math.max(min * 2, 4096))
				.build();
		if (owner.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IllegalStateException("Recorder initialization failed");
		}
		// Hardware echo cancellation is reported only when the effect accepts enable and reads
		// back enabled. Failures of either effect are swallowed, and capture proceeds without it.
		echoCancellation = "none";
		if (AcousticEchoCanceler.isAvailable()) {
			try {
				owner.aec = AcousticEchoCanceler.create(owner.recorder.getAudioSessionId());
				if (owner.aec != null && owner.aec.setEnabled(true) == AudioEffect.SUCCESS && owner.aec.getEnabled()) {
					echoCancellation = "hardware";
				}
			} catch (RuntimeException ignored) {
			}
		}
		if (NoiseSuppressor.isAvailable()) {
			try {
				owner.suppressor = NoiseSuppressor.create(owner.recorder.getAudioSessionId());
				if (owner.suppressor != null) {
					owner.suppressor.setEnabled(true);
				}
			} catch (RuntimeException ignored) {
			}
		}
		owner.recorder.addOnRoutingChangedListener((AudioRecord.OnRoutingChangedListener) router -> {
			// Report the new route while the session keeps running.
			if (session == owner && owner.running) {
				stateEvent("running");
			}
		}, main);
		// running is set only after recording is confirmed. The thread receives the recorder as a
		// local, so deactivate nulling owner.recorder does not change what the loop reads from.
		owner.recorder.startRecording();
		if (owner.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			throw new IllegalStateException("Recording did not start");
		}
		owner.running = true;
		AudioRecord recorder = owner.recorder;
		owner.captureThread = new Thread(
				() -> capture(owner, recorder),
				"NativeVoice-input");
		owner.captureThread.start();
	}

	// Runs on its own audio-priority thread and does blocking reads of up to one frame of samples.
	// running is checked again after each read because deactivate's recorder.stop() is what
	// unblocks a pending read. The version is snapshotted before the read, so samples read while
	// input was disabled or toggled are discarded and the framer is reset instead of mixing old
	// and new audio.
	private void capture(Session owner, AudioRecord recorder) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		NativeVoiceFramer framer = new NativeVoiceFramer();
		short[] samples = new short[NativeVoiceFramer.FRAME_SAMPLES];
		int previousInputVersion = owner.inputVersion;
		try {
			while (owner.running) {
				int inputVersion = owner.inputVersion;
				int read = recorder.read(samples, 0, samples.length, AudioRecord.READ_BLOCKING);
				if (!owner.running) {
					break;
				}
				if (read < 0) {
					throw new IllegalStateException("Audio read failed");
				}
				if (!owner.inputEnabled || inputVersion != owner.inputVersion) {
					framer.clear();
					previousInputVersion = owner.inputVersion;
					continue;
				}
				if (previousInputVersion != inputVersion) {
					framer.clear();
					previousInputVersion = inputVersion;
				}
				framer.append(samples, read, encoded -> enqueueFrame(owner, inputVersion, encoded));
			}
		} catch (RuntimeException ex) {
			// The failure is acted on only if this thread's session and recorder are still current
			// and running. An error caused by deactivate tearing the recorder down is therefore
			// not reported.
			main.post(() -> {
				if (session == owner && owner.recorder == recorder && owner.running) {
					errorEvent("VOICE_CAPTURE_FAILED", "Native voice recording failed");
					stopSession();
				}
			});
		}
	}

	// Runs on the capture thread. seq is taken before the backlog bound drops the oldest frame, so
	// listeners see gaps in seq when the main thread falls behind. Only the first frame after a
	// drain posts a new drainFrames.
	private void enqueueFrame(Session owner, int inputVersion, String samples) {
		JSObject event = new JSObject()
				.put("type", "pcm")
				.put("sessionId", owner.id)
				.put("seq", owner.seq.getAndIncrement())
				.put("sampleRate", NativeVoiceFramer.SAMPLE_RATE)
				.put("frameCount", NativeVoiceFramer.FRAME_SAMPLES)
				.put("samples", samples);
		synchronized (owner.frames) {
			// Bound the backlog: keep at most 256 ms of 32 ms event frames.
			if (owner.frames.size() == 8) {
				owner.frames.removeFirst();
			}
			owner.frames.addLast(new Frame(inputVersion, event));
			if (owner.drainScheduled) {
				return;
			}
			owner.drainScheduled = true;
		}
		main.post(() -> drainFrames(owner));
	}

	// Copies and clears the backlog under the lock and resets drainScheduled, so the next enqueue
	// posts again. The whole batch is dropped if the session changed, stopped or is disabled, and
	// single frames are dropped if their version is stale.
	private void drainFrames(Session owner) {
		List<Frame> drained;
		synchronized (owner.frames) {
			drained = new ArrayList<>(owner.frames);
			owner.frames.clear();
			owner.drainScheduled = false;
		}
		if (session != owner || !owner.running || !owner.inputEnabled) {
			return;
		}
		for (Frame frame : drained) {
			if (frame.version == owner.inputVersion) {
				notifyListeners("voiceEvent", frame.event);
			}
		}
	}

	// Playback is cancelled first because its tracks share the recorder's audio session. Clearing
	// running and bumping the version stops the capture loop and stales queued frames.
	// recorder.stop() unblocks the read so join can return, and the effects are released before
	// the recorder they are attached to. The second call made for a permanent focus loss finds the
	// recorder null and savedAudio false, so it only repeats the flag updates.
	private void deactivate(Session owner) {
		cancelPlayback();
		owner.running = false;
		owner.inputVersion++;
		synchronized (owner.frames) {
			owner.frames.clear();
		}
		if (owner.recorder != null) {
			try {
				// AudioRecord.stop throws IllegalStateException on a recorder that is not
				// initialized. Teardown continues regardless.
				owner.recorder.stop();
			} catch (IllegalStateException ignored) {
			}
			if (owner.captureThread != null) {
				try {
					owner.captureThread.join();
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
			}
			if (owner.aec != null) {
				owner.aec.release();
			}
			if (owner.suppressor != null) {
				owner.suppressor.release();
			}
			owner.recorder.release();
			owner.recorder = null;
			owner.aec = null;
			owner.suppressor = null;
			owner.captureThread = null;
		}
		if (savedAudio) {
			savedAudio = false;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// If the saved device is missing or can no longer be selected, the override is
					// cleared instead.
					if (previousDevice == null || !manager.setCommunicationDevice(previousDevice)) {
						manager.clearCommunicationDevice();
					}
				} else {
					manager.setSpeakerphoneOn(previousSpeaker);
				}
			} finally {
				// The mode is restored in finally, so a failure while restoring the route still
				// leaves the original mode in place.
				manager.setMode(previousMode);
				previousDevice = null;
			}
		}
	}

	// The session object is kept, so its id stays valid for a later resume. The "interrupted"
	// state is emitted before teardown.
	private void suspendSession() {
		if (session != null && session.running) {
			stateEvent("interrupted");
			deactivate(session);
		}
	}

	// Does nothing while running, paused, destroyed or focus-interrupted. Focus is requested again
	// only if it was dropped, for example by handleOnPause. Any failure ends the session with an
	// error event.
	private void resumeSession() {
		if (session == null || session.running || paused || destroyed || focusInterrupted) {
			return;
		}
		try {
			if (focusListener == null) {
				acquireFocus(session);
			}
			activate(session);
			stateEvent("resumed");
		} catch (RuntimeException ex) {
			errorEvent("VOICE_RESUME_FAILED", "Unable to resume native voice");
			stopSession();
		}
	}

	// Abandons focus and clears the interruption even with no session, which is what
	// completeStart's failure path relies on.
	private void stopSession() {
		if (session != null) {
			deactivate(session);
			session = null;
			stateEvent("stopped");
		}
		abandonFocus();
		focusInterrupted = false;
	}

	@PluginMethod
	public void setPlaybackVolume(PluginCall call) {
		main.post(() -> {
			if (destroyed) {
				call.reject("Voice activity destroyed", "VOICE_STOPPED");
				return;
			}
			Double volume = call.getDouble("volume");
			Double rampMs = call.getDouble("rampMs");
			if (volume == null || rampMs == null) {
				call.reject("volume and rampMs are required", "VOICE_INVALID_ARGUMENT");
				return;
			}
			try {
				playbackVolume.setTarget(volume, rampMs, SystemClock.elapsedRealtime());
			} catch (IllegalArgumentException ex) {
				call.reject(ex.getMessage(), "VOICE_INVALID_ARGUMENT");
				return;
			}
			main.removeCallbacks(playbackVolumeTick);
			updatePlaybackVolume();
			call.resolve(new JSObject());
		});
	}

	// Takes the playback monitor so it never sets volume on a track the playback thread is
	// releasing. That thread clears track under the same lock before release. The time is read
	// again inside the lock so the value matches the moment it is applied.
	private void updatePlaybackVolume() {
		long uptime = SystemClock.elapsedRealtime();
		if (playback != null) {
			synchronized (playback) {
				uptime = SystemClock.elapsedRealtime();
				if (playback.track != null && !playback.cancelled) {
					playback.track.setVolume(playbackVolume.valueAt(uptime));
				}
			}
		}
		if (playbackVolume.isRamping(uptime)) {
			main.postDelayed(playbackVolumeTick, 10);
		}
	}

	@PluginMethod
	public void play(PluginCall call) {
		main.post(() -> {
			String playbackId = call.getString("playbackId");
			String audioBase64 = call.getString("audioBase64");
			String mimeType = call.getString("mimeType");
			if (playbackId == null || playbackId.isEmpty() || audioBase64 == null || audioBase64.isEmpty()
					|| mimeType == null || NativeVoiceDecoder.codecMime(mimeType) == null) {
				call.reject("Invalid playback arguments", "VOICE_INVALID_ARGUMENT");
				return;
			}
			if (session == null || !session.running) {
				call.reject("Voice is not running", "VOICE_NOT_RUNNING");
				return;
			}
			cancelPlayback();
			Playback owner = new Playback(playbackId, call, session.recorder.getAudioSessionId());
			playback = owner;
			new Thread(
					() -> runPlayback(owner, audioBase64, mimeType),
					"NativeVoice-output").start();
		});
	}

	// Decodes the whole clip on the output thread, with cancellation polled through the supplied
	// check. The track uses static mode sized to the full PCM. Its head is then polled every 5 ms
	// until it reaches the clip's frame count, and 10 seconds without head movement counts as a
	// stall.
	private void runPlayback(Playback owner, String audioBase64, String mimeType) {
		AudioTrack track = null;
		boolean started = false;
		try {
			NativeVoiceDecoder.Audio audio = NativeVoiceDecoder.decode(
					Base64.getDecoder().decode(audioBase64),
					mimeType,
					() -> owner.cancelled);
			if (owner.cancelled) {
				return;
			}
			owner.durationMs = audio.durationMs();
			int channelMask = audio.channels == 1
					? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO;
			int min = AudioTrack.getMinBufferSize(
					audio.sampleRate,
					channelMask,
					AudioFormat.ENCODING_PCM_16BIT);
			if (min <= 0) {
				throw new IllegalStateException("Playback format unavailable");
			}
			AudioTrack.Builder builder = new AudioTrack.Builder()
					.setAudioAttributes(voiceAttributes())
					.setAudioFormat(new AudioFormat.Builder()
							.setSampleRate(audio.sampleRate)
							.setChannelMask(channelMask)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.build())
					.setTransferMode(AudioTrack.MODE_STATIC)
					.setBufferSizeInBytes(audio.pcm.length);
			// The builder is reused for the fallback, so only the session id differs between the
			// two attempts.
			try {
				track = builder.setSessionId(owner.audioSessionId).build();
			} catch (IllegalArgumentException | UnsupportedOperationException ex) {
				// Fall back to a fresh audio session when the recorder's session is rejected.
				track = builder.setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE).build();
			}
			// A static track reports STATE_INITIALIZED only after its data is written, so the
			// state is checked after the write. A short write fails too.
			if (track.write(audio.pcm, 0, audio.pcm.length) != audio.pcm.length || track.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IllegalStateException("Playback initialization failed");
			}
			// The cancelled check and the publishing of track share cancelPlayback's lock. Either
			// cancel sees the track and pauses and flushes it, or this thread sees the cancel and
			// returns.
			synchronized (owner) {
				if (owner.cancelled) {
					return;
				}
				owner.track = track;
				owner.sampleRate = audio.sampleRate;
				track.setVolume(playbackVolume.valueAt(SystemClock.elapsedRealtime()));
				track.play();
			}
			long deadline = SystemClock.elapsedRealtime() + 10_000;
			long lastHead = 0;
			while (!owner.cancelled) {
				long head = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
				if (head > lastHead) {
					lastHead = head;
					deadline = SystemClock.elapsedRealtime() + 10_000;
					if (!started) {
						started = true;
						main.post(() -> playbackStarted(owner));
					}
				}
				if (head >= audio.frames()) {
					break;
				}
				if (SystemClock.elapsedRealtime() > deadline) {
					throw new IllegalStateException("Playback stalled");
				}
				Thread.sleep(5);
			}
			if (!owner.cancelled) {
				owner.positionMs = owner.durationMs;
				main.post(() -> finishPlayback(owner, "ended", null));
			}
		} catch (Exception ex) {
			main.post(() -> finishPlayback(owner, "failed", "Native voice playback failed"));
		} finally {
			// A cancelled owner already has its position stored by cancelPlayback. Otherwise the
			// final head position is saved before track is cleared under the lock and then
			// released.
			synchronized (owner) {
				if (owner.track != null) {
					if (!owner.cancelled) {
						owner.positionMs = owner.position();
					}
					owner.track = null;
				}
			}
			if (track != null) {
				track.release();
			}
		}
	}

	@PluginMethod
	public void playStreamStart(PluginCall call) {
		main.post(() -> {
			String playbackId = call.getString("playbackId");
			if (playbackId == null || playbackId.isEmpty()
					|| !"pcm_s16le".equals(call.getString("format"))
					|| !Integer.valueOf(NativeVoiceStreamQueue.SAMPLE_RATE).equals(call.getInt("sampleRate"))
					|| !Integer.valueOf(1).equals(call.getInt("channels"))) {
				call.reject("Expected pcm_s16le, 24000 Hz, mono", "VOICE_INVALID_ARGUMENT");
				return;
			}
			if (session == null || !session.running) {
				call.reject("Voice is not running", "VOICE_NOT_RUNNING");
				return;
			}
			cancelPlayback();
			playback = new Playback(
					playbackId,
					null,
					session.recorder.getAudioSessionId());
			playback.stream = new NativeVoiceStreamQueue();
			Playback owner = playback;
			new Thread(() -> runStreamPlayback(owner, call), "NativeVoice-output").start();
		});
	}

	@PluginMethod
	public void playStreamAppend(PluginCall call) {
		main.post(() -> {
			Playback owner = streamPlayback(call);
			if (owner == null) {
				return;
			}
			Integer seq = call.getInt("seq");
			String audioBase64 = call.getString("audioBase64");
			if (owner.appendCall != null) {
				call.reject("Await the previous playStreamAppend", "VOICE_INVALID_ARGUMENT");
				return;
			}
			if (seq == null || seq < 0 || audioBase64 == null) {
				call.reject("Invalid PCM chunk", "VOICE_INVALID_ARGUMENT");
				return;
			}
			// Decode the base64 chunk lazily, feeding the queue piece by piece.
			try {
				owner.stream.beginAppend(seq);
				owner.appendInput = Base64.getDecoder().wrap(new InputStream() {
					private int position;

					@Override public int read() {
						if (position == audioBase64.length()) return -1;
						char c = audioBase64.charAt(position++);
						return c < 128 ? c : '?';
					}
				});
				// 4800 bytes is 2400 16-bit samples per step.
				owner.appendBytes = new byte[4800];
				owner.appendCall = call;
				owner.appendRetry = () -> appendStreamChunk(owner);
				appendStreamChunk(owner);
			} catch (IllegalArgumentException ex) {
				call.reject(ex.getMessage(), "VOICE_INVALID_ARGUMENT");
			}
		});
	}

	// Handles one buffer per main-thread post so a large chunk does not block the main thread.
	// When the queue throws IllegalStateException, appendCount keeps the unaccepted bytes, and the
	// same buffer is offered again after 10 ms. End of input resolves the append.
	private void appendStreamChunk(Playback owner) {
		try {
			if (owner.appendCount == 0) {
				owner.appendCount = owner.appendInput.read(owner.appendBytes);
			}
			if (owner.appendCount < 0) {
				owner.appendCall.resolve(new JSObject());
				clearStreamAppend(owner, null);
			} else {
				owner.stream.appendBytes(owner.appendBytes, owner.appendCount);
				owner.appendCount = 0;
				main.post(owner.appendRetry);
			}
		} catch (IllegalStateException busy) {
			main.postDelayed(owner.appendRetry, 10);
		} catch (IllegalArgumentException ex) {
			owner.appendCall.reject(ex.getMessage(), "VOICE_INVALID_ARGUMENT");
			clearStreamAppend(owner, null);
		} catch (IOException ex) {
			owner.appendCall.reject("Invalid PCM base64", "VOICE_INVALID_ARGUMENT");
			clearStreamAppend(owner, null);
			// Malformed base64 fails the whole stream. finishPlayback runs before cancelled is set
			// because it ignores cancelled owners. Closing the queue and flushing the track then
			// let the output thread exit without posting a second outcome.
			finishPlayback(owner, "failed", "Invalid PCM base64");
			synchronized (owner) {
				owner.cancelled = true;
				owner.stream.close();
				if (owner.track != null) {
					owner.track.pause();
					owner.track.flush();
				}
			}
		}
	}

	// A non-null error rejects the append still in flight. Callers that have already settled the
	// call pass null. Pending retries are removed so a stale append step cannot run.
	private void clearStreamAppend(Playback owner, String error) {
		if (owner.appendRetry != null) {
			main.removeCallbacks(owner.appendRetry);
		}
		if (owner.appendCall != null && error != null) {
			owner.appendCall.reject(error, "VOICE_PLAYBACK_STOPPED");
		}
		owner.appendCall = null;
		owner.appendRetry = null;
		if (owner.appendInput != null) {
			try { owner.appendInput.close(); } catch (IOException ignored) {}
		}
		owner.appendInput = null;
		owner.appendBytes = null;
		owner.appendCount = 0;
	}

	@PluginMethod
	public void playStreamEnd(PluginCall call) {
		main.post(() -> {
			Playback owner = streamPlayback(call);
			if (owner == null) {
				return;
			}
			// Ending is refused while an append is still being fed, so the end cannot cut off a
			// partly queued chunk.
			if (owner.appendCall != null) {
				call.reject("Await the previous playStreamAppend", "VOICE_INVALID_ARGUMENT");
				return;
			}
			owner.stream.end();
			call.resolve(new JSObject());
		});
	}

	// Rejects and returns null unless the current playback is an uncancelled stream with this
	// exact id. A missing playbackId also fails, because equals(null) is false.
	private Playback streamPlayback(PluginCall call) {
		String playbackId = call.getString("playbackId");
		if (playback == null || playback.stream == null || playback.cancelled
				|| !playback.id.equals(playbackId)) {
			call.reject("Stale stream playbackId", "VOICE_PLAYBACK_STOPPED");
			return null;
		}
		return playback;
	}

	// Refills a 4800-byte buffer from the queue only after the previous one is fully written. It
	// writes without blocking under the playback monitor and counts written frames as bytes
	// divided by 2 for mono 16-bit PCM. durationMs follows that count; for example, 2400 frames at
	// 24000 Hz give 100 ms.
	private void runStreamPlayback(Playback owner, PluginCall call) {
		AudioTrack track = null;
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		boolean resolved = false;
		try {
			int min = AudioTrack.getMinBufferSize(
					NativeVoiceStreamQueue.SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (min <= 0) {
				throw new IllegalStateException("Playback format unavailable");
			}
			AudioTrack.Builder builder = new AudioTrack.Builder()
					.setAudioAttributes(voiceAttributes())
					.setAudioFormat(new AudioFormat.Builder()
							.setSampleRate(NativeVoiceStreamQueue.SAMPLE_RATE)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.build())
					.setTransferMode(AudioTrack.MODE_STREAM)
					.setBufferSizeInBytes(Math.max(min, 5760));
			try {
				track = builder.setSessionId(owner.audioSessionId).build();
			} catch (IllegalArgumentException | UnsupportedOperationException ex) {
				// Fall back to a fresh audio session when the recorder's session is rejected.
				track = builder.setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE).build();
			}
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IllegalStateException("Playback initialization failed");
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// A one-frame start threshold lets playback begin as soon as any data is written,
				// instead of waiting for the buffer to fill.
				track.setStartThresholdInFrames(1);
			}
			synchronized (owner) {
				if (owner.cancelled) {
					return;
				}
				owner.track = track;
				owner.sampleRate = NativeVoiceStreamQueue.SAMPLE_RATE;
				track.setVolume(playbackVolume.valueAt(SystemClock.elapsedRealtime()));
				track.play();
			}
			// The start call is settled on the main thread, and it is rejected if the playback was
			// replaced or cancelled meanwhile.
			main.post(() -> {
				if (playback == owner && !owner.cancelled) {
					call.resolve(new JSObject());
				} else {
					call.reject("Playback stopped before initialization", "VOICE_PLAYBACK_STOPPED");
				}
			});
			// Set before the loop so a later failure reports a "failed" event but never rejects
			// the already-settled start call.
			resolved = true;
			byte[] pcm = new byte[4800];
			byte[] silenceBytes = new byte[4800];
			long written = 0;
			long silence = 0;
			long deadline = SystemClock.elapsedRealtime() + 10_000;
			long lastHead = 0;
			boolean started = false;
			boolean drained = false;
			int pending = 0;
			int read = 0;
			while (!owner.cancelled) {
				// The queue counts as drained only when a read returns nothing and the queue
				// reports itself drained, presumably after playStreamEnd.
				if (pending == read && !drained) {
					read = owner.stream.read(pcm);
					if (read == 0 && owner.stream.drained()) {
						drained = true;
						// Without a start threshold, pad the tail with silence so the last frames play out.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
							// Silence is counted in bytes. Twice the buffer's frame count is one
							// full buffer of mono 16-bit silence.
							silence = track.getBufferSizeInFrames() * 2L;
						}
					}
					pending = 0;
				}
				int wrote = 0;
				synchronized (owner) {
					if (owner.cancelled) {
						return;
					}
					if (pending < read) {
						wrote = track.write(pcm, pending, read - pending, AudioTrack.WRITE_NON_BLOCKING);
						if (wrote > 0) {
							pending += wrote;
							written += wrote / 2;
							owner.durationMs = written * 1000L / NativeVoiceStreamQueue.SAMPLE_RATE;
						}
					} else if (drained && written > 0 && silence > 0) {
						wrote = track.write(silenceBytes, 0, (int) Math.min(silenceBytes.length, silence),
								AudioTrack.WRITE_NON_BLOCKING);
						if (wrote > 0) {
							silence -= wrote;
						}
					}
				}
				if (wrote < 0) {
					throw new IllegalStateException("PCM write failed");
				}
				long head = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
				long now = SystemClock.elapsedRealtime();
				if (head > lastHead) {
					lastHead = head;
					deadline = now + 10_000;
					if (!started) {
						started = true;
						main.post(() -> playbackStarted(owner));
					}
				}
				// Playback ends once the head has passed every real frame written after the drain.
				if (drained && head >= written) {
					owner.positionMs = owner.durationMs;
					main.post(() -> finishPlayback(owner, "ended", null));
					return;
				}
				// The stall deadline runs only while written audio is unplayed and more is either
				// pending or final. While waiting on an empty queue the deadline keeps resetting,
				// so a slow producer cannot cause a stall failure.
				if (head < written && (drained || read != 0)) {
					if (now > deadline) {
						throw new IllegalStateException("Playback stalled");
					}
				} else {
					deadline = now + 10_000;
				}
				// When nothing was written, the thread blocks for new data if it needs more, and
				// otherwise sleeps 5 ms because the track is full.
				if (wrote == 0) {
					if (pending == read && !drained) {
						owner.stream.awaitData();
					} else {
						Thread.sleep(5);
					}
				}
			}
		} catch (Exception ex) {
			if (!resolved) {
				main.post(() ->
						call.reject("Unable to initialize PCM playback", "VOICE_PLAYBACK_FAILED"));
				resolved = true;
			}
			main.post(() -> finishPlayback(owner, "failed", "Native voice stream playback failed"));
		} finally {
			// Covers the return taken when cancellation arrived before the track was published, so
			// the start call is still settled.
			if (!resolved && owner.cancelled) {
				main.post(() ->
						call.reject("Playback stopped before initialization", "VOICE_PLAYBACK_STOPPED"));
			}
			owner.stream.close();
			synchronized (owner) {
				if (owner.track != null) {
					if (!owner.cancelled) {
						owner.positionMs = owner.position();
					}
					owner.track = null;
				}
			}
			if (track != null) {
				track.release();
			}
		}
	}

	// Runs on the first head movement reported by a playback thread. The started flag keeps the
	// "started" event and the clip call's resolution, which carries durationMs, to a single time
	// each.
	private void playbackStarted(Playback owner) {
		if (playback == owner && !owner.cancelled && !owner.started) {
			owner.started = true;
			playbackEvent(owner, "started", owner.position(), null);
			if (owner.call != null) {
				owner.call.resolve(new JSObject().put("durationMs", owner.durationMs));
			}
		}
	}

	// Acts only for the current, uncancelled playback. playback is cleared first so a later cancel
	// becomes a no-op. An append still in flight is rejected, and a clip call that never started
	// is rejected with the failure text.
	private void finishPlayback(Playback owner, String state, String error) {
		if (playback != owner || owner.cancelled) {
			return;
		}
		playback = null;
		clearStreamAppend(owner, "Playback completed");
		long position = owner.position();
		playbackEvent(owner, state, position, error);
		if (!owner.started && owner.call != null) {
			owner.call.reject(error == null ? "Playback did not start" : error, "VOICE_PLAYBACK_FAILED");
		}
	}

	@PluginMethod
	public void stopPlayback(PluginCall call) {
		main.post(() -> {
			// A null playbackId stops whatever is playing. A mismatched id reports 0 and leaves
			// the current playback running.
			String playbackId = call.getString("playbackId");
			long positionMs = playback == null || (playbackId != null && !playbackId.equals(playback.id))
					? 0
					: cancelPlayback();
			call.resolve(new JSObject().put("positionMs", positionMs));
		});
	}

	// The position is taken before the track is paused and flushed under the playback lock, so the
	// reported value reflects the moment of stopping. A "stopped" event follows. An unstarted clip
	// call is rejected here, while a stream's start call is settled by its own thread.
	private long cancelPlayback() {
		Playback owner = playback;
		if (owner == null) {
			return 0;
		}
		playback = null;
		clearStreamAppend(owner, "Playback stopped");
		long position;
		synchronized (owner) {
			position = owner.position();
			owner.positionMs = position;
			owner.cancelled = true;
			if (owner.stream != null) {
				owner.stream.close();
			}
			if (owner.track != null) {
				owner.track.pause();
				owner.track.flush();
			}
		}
		playbackEvent(owner, "stopped", position, null);
		if (!owner.started && owner.call != null) {
			owner.call.reject("Playback stopped before starting", "VOICE_PLAYBACK_STOPPED");
		}
		return position;
	}

	private void playbackEvent(Playback owner, String state, long positionMs, String error) {
		JSObject event = new JSObject()
				.put("type", "playback")
				.put("playbackId", owner.id)
				.put("state", state)
				.put("positionMs", positionMs)
				.put("durationMs", owner.durationMs)
				.put("route", route());
		if (error != null) {
			event.put("error", error);
		}
		notifyListeners("voiceEvent", event);
	}

	private void errorEvent(String code, String message) {
		notifyListeners("voiceEvent", new JSObject()
				.put("type", "error")
				.put("code", code)
				.put("message", message));
	}

	private void stateEvent(String state) {
		notifyListeners("voiceEvent", new JSObject()
				.put("type", "state")
				.put("state", state)
				.put("route", route()));
	}

	// On Android S and later the communication device decides the route. Older versions check
	// flags in order: Bluetooth SCO, then speakerphone, then wired headset, and otherwise the
	// earpiece.
	private String route() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AudioDeviceInfo device = manager.getCommunicationDevice();
			if (device == null) {
				return "unknown";
			}
			switch (device.getType()) {
				case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
					return "speaker";
				case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
					return "receiver";
				case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				case AudioDeviceInfo.TYPE_WIRED_HEADSET:
				case AudioDeviceInfo.TYPE_USB_HEADSET:
					return "headphones";
				case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
				case AudioDeviceInfo.TYPE_BLE_HEADSET:
					return "bluetooth";
				default:
					return "unknown";
			}
		}
		if (manager.isBluetoothScoOn()) {
			return "bluetooth";
		}
		if (manager.isSpeakerphoneOn()) {
			return "speaker";
		}
		if (manager.isWiredHeadsetOn()) {
			return "headphones";
		}
		return "receiver";
	}

	@Override
	protected void handleOnPause() {
		main.post(() -> {
			paused = true;
			suspendSession();
			abandonFocus();
			focusInterrupted = false;
		});
	}

	@Override
	protected void handleOnResume() {
		main.post(() -> {
			paused = false;
			if (!pendingStarts.isEmpty()
					&& getPermissionState("microphone") == PermissionState.GRANTED) {
				completeStart();
			} else {
				resumeSession();
			}
		});
	}

	@Override
	protected void handleOnDestroy() {
		// destroyed blocks further starts and volume changes. The ramp tick is cancelled, and
		// pending starts and the session are ended.
		main.post(() -> {
			destroyed = true;
			main.removeCallbacks(playbackVolumeTick);
			rejectStarts("Voice activity destroyed", "VOICE_STOPPED");
			stopSession();
		});
	}
}
