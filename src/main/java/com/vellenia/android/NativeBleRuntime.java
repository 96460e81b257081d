/*
 * Scans for Bluetooth LE peripherals that advertise one fixed service and then runs a
 * request-and-reply onboarding session with a chosen peripheral over a single GATT characteristic,
 * on behalf of Capacitor plugin calls. There is one runtime per Bridge; GATT, scan and navigation
 * callbacks are posted to the main looper so they run one after another against the shared fields.
 * A scan stores matching devices under random ids and resolves its call with hints when it ends. A
 * "connect" call then chains connect, MTU request, service discovery and notification enable
 * before the hello frame goes out. Later actions send framed JSON whose replies are reassembled in
 * received(), and every session error closes the transport.
 */
package com.vellenia.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.WebViewListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeBleRuntime {
  static final UUID SERVICE = UUID.fromString("7A5B1000-6E2D-4F91-A8C3-0D7B2E9F6401");
  static final UUID CHARACTERISTIC = UUID.fromString("7A5B1001-6E2D-4F91-A8C3-0D7B2E9F6401");
  /**
   * The standard Client Characteristic Configuration Descriptor, written to turn on notifications.
   */
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Weak keys let a runtime be collected once its Bridge is unreachable; reads and writes happen
   * under the class lock.
   */
  private static final Map<Bridge, NativeBleRuntime> INSTANCES = new WeakHashMap<>();
  private final Bridge bridge;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keys are random ids handed to the page, in discovery order; hints uses the same ids, so a
   * connect request can only name a device from the current scan.
   */
  private final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
  private final Map<String, JSObject> hints = new LinkedHashMap<>();
  private final BleFrames frames = new BleFrames();
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private PluginCall scanCall;
  // Bumped whenever a scan ends so late scan callbacks are ignored.
  private long generation;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic characteristic;
  private OnboardingCrypto crypto;
  /**
   * The single in-flight session call; while it is non-null new actions are refused as busy, and
   * GATT events that arrive with no pending call are ignored.
   */
  private PluginCall pending;
  /**
   * Set by send() to say how the next reply is post-processed in received().
   */
  private String replyMode;
  private String instance;
  private JSONObject hello;
  private JSONObject deferredReply;
  private byte[] output;
  /**
   * Index of the next unsent byte of output; fragments are written one at a time, each after the
   * previous write is acknowledged.
   */
  private int offset;
  /**
   * 23 is the default ATT MTU; closeTransport() restores it for the next connection.
   */
  private int mtu = 23;
  private boolean keepAwake;
  private boolean authorized;

  private final Runnable scanTimeout = () -> finishScan("complete", false);
  private final Runnable actionTimeout = () -> fail("ONBOARDING_TIMEOUT");
  /**
   * After a reply, an unused connection is torn down by this timer.
   */
  private final Runnable idleTimeout = this::cancel;
  private final WebViewListener navigationListener = new WebViewListener() {
    @Override
    public void onPageStarted(WebView webView) {
      // Any page load ends the scan and session, because trusted() ties both to the URL of the
      // current page.
      dispatch(NativeBleRuntime.this::invalidate);
    }
  };
  private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
      dispatch(() -> {
        // Events from a GATT that has since been closed or replaced are dropped.
        if (source != gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
          fail("ONBOARDING_DISCONNECTED");
          return;
        }
        try {
          // Fall back to discovery right away when the MTU request cannot be issued.
          if (state == BluetoothProfile.STATE_CONNECTED && !source.requestMtu(185)
              && !source.discoverServices()) {
            fail("ONBOARDING_DISCONNECTED");
          }
        } catch (SecurityException exception) {
          fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
        }
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt source, int value, int status) {
      dispatch(() -> {
        if (source != gatt) return;
        // A negotiated MTU below 23 is raised to 23 and a failed exchange keeps 23; for example
        // 185 gives fragments of min(180, 181) = 180 bytes.
        mtu = status == BluetoothGatt.GATT_SUCCESS ? Math.max(23, value) : 23;
        try {
          if (!source.discoverServices()) fail("ONBOARDING_DISCONNECTED");
        } catch (SecurityException exception) {
          fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
        }
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt source, int status) {
      dispatch(() -> {
        if (source != gatt) return;
        // Any exception other than SecurityException, including a missing service, characteristic
        // or descriptor, is reported as ONBOARDING_UPDATE_REQUIRED.
        try {
          BluetoothGattService service = source.getService(SERVICE);
          characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
          OnboardingCrypto.require(status == BluetoothGatt.GATT_SUCCESS && characteristic != null);
          BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
          OnboardingCrypto.require(descriptor != null
              && source.setCharacteristicNotification(characteristic, true));
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          OnboardingCrypto.require(source.writeDescriptor(descriptor));
        } catch (SecurityException exception) {
          fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
        } catch (Exception exception) {
          fail("ONBOARDING_UPDATE_REQUIRED");
        }
      });
    }

    @Override
    public void onDescriptorWrite(
        BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
      dispatch(() -> {
        // Completion of the CCCD write starts the protocol; hello is cleared first so it is sent
        // once per connection.
        if (source != gatt || !CCCD.equals(descriptor.getUuid())) return;
        try {
          OnboardingCrypto.require(status == BluetoothGatt.GATT_SUCCESS && hello != null);
          JSONObject frame = hello;
          hello = null;
          send(frame, "hello");
        } catch (Exception exception) {
          fail("ONBOARDING_DISCONNECTED");
        }
      });
    }

    @Override
    public void onCharacteristicWrite(
        BluetoothGatt source, BluetoothGattCharacteristic written, int status) {
      dispatch(() -> {
        if (source != gatt || !CHARACTERISTIC.equals(written.getUuid()) || pending == null) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
          fail("ONBOARDING_DISCONNECTED");
          return;
        }
        // Only one GATT write may be outstanding, so each acknowledgement triggers the next
        // fragment until output is used up.
        if (output != null && offset < output.length) {
          writeNext();
          return;
        }
        output = null;
        // A reply that was held back by received() because it arrived before the last
        // acknowledgement is delivered here.
        if (deferredReply != null) {
          JSONObject result = deferredReply;
          deferredReply = null;
          finish(result);
        }
      });
    }

    @Override
    public void onCharacteristicChanged(
        BluetoothGatt source, BluetoothGattCharacteristic changed, byte[] value) {
      // The array is copied before the task is posted, so the handler works on its own bytes.
      received(source, changed.getUuid(), value.clone());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicChanged(
        BluetoothGatt source, BluetoothGattCharacteristic changed) {
      // On the older callback the value is read from the characteristic right away, before the
      // next notification can replace it.
      byte[] value = changed.getValue();
      received(source, changed.getUuid(), value == null ? null : value.clone());
    }
  };

  /**
   * Callers share a runtime per Bridge; the constructor registers the navigation listener once.
   */
  static synchronized NativeBleRuntime obtain(Bridge bridge) {
    NativeBleRuntime runtime = INSTANCES.get(bridge);
    if (runtime == null) {
      runtime = new NativeBleRuntime(bridge);
      INSTANCES.put(bridge, runtime);
    }
    return runtime;
  }

  private NativeBleRuntime(Bridge bridge) {
    this.bridge = bridge;
    bridge.addWebViewListener(navigationListener);
  }

  void dispatch(Runnable task) {
    // Posting serializes Bluetooth binder callbacks with each other on the main thread.
    main.post(task);
  }

  // Only the configured server origin may drive Bluetooth.
  boolean trusted() {
    // Requires WebView message-listener support and the non-legacy bridge; otherwise nothing is
    // trusted.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || bridge.getConfig().isUsingLegacyBridge()) return false;
    String base = bridge.getConfig().getServerUrl();
    String current = bridge.getWebView().getUrl();
    if (base == null || current == null) return false;
    Uri origin = Uri.parse(base);
    Uri page = Uri.parse(current);
    // Scheme, host and effective port must all match; an https server URL without a port and a
    // page URL with explicit port 443 compare equal.
    return Objects.equals(origin.getScheme(), page.getScheme())
        && Objects.equals(origin.getHost(), page.getHost())
        && port(origin) == port(page);
  }

  private int port(Uri value) {
    if (value.getPort() != -1) return value.getPort();
    // Any scheme other than https falls back to port 80.
    return "https".equals(value.getScheme()) ? 443 : 80;
  }

  private BluetoothAdapter adapter() {
    BluetoothManager manager = (BluetoothManager) bridge.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    return manager == null ? null : manager.getAdapter();
  }

  private boolean permission(String name) {
    return ContextCompat.checkSelfPermission(bridge.getContext(), name) == PackageManager.PERMISSION_GRANTED;
  }

  boolean scanAllowed() {
    // From Android 12 scanning needs both Bluetooth scan and connect; earlier versions need fine
    // location instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return permission(Manifest.permission.BLUETOOTH_SCAN)
          && permission(Manifest.permission.BLUETOOTH_CONNECT);
    }
    return permission(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  boolean connectAllowed() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || permission(Manifest.permission.BLUETOOTH_CONNECT);
  }

  void scan(PluginCall call) {
    if (!trusted()) {
      call.reject("DISCOVERY_UNAUTHORIZED");
      return;
    }
    // A new scan ends any session and any earlier scan and drops old ids, so a connect with a
    // stale id later gets ONBOARDING_SCAN_AGAIN.
    cancel();
    finishScan("cancelled", true);
    devices.clear();
    hints.clear();
    if (!scanAllowed()) {
      resolveScan(call, "unauthorized", new JSArray());
      return;
    }
    // Up to Android 11 LE scans return no results while location services are off, so that is
    // reported instead of scanning.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      LocationManager location = (LocationManager) bridge.getContext().getSystemService(Context.LOCATION_SERVICE);
      if (location == null || !LocationManagerCompat.isLocationEnabled(location)) {
        resolveScan(call, "location_disabled", new JSArray());
        return;
      }
    }
    BluetoothAdapter adapter = adapter();
    if (adapter == null) {
      resolveScan(call, "unsupported", new JSArray());
      return;
    }
    try {
      if (!adapter.isEnabled()) {
        resolveScan(call, "powered_off", new JSArray());
        return;
      }
      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) {
        resolveScan(call, "unsupported", new JSArray());
        return;
      }
      scanCall = call;
      // Each callback keeps the generation it was created for; stopScan, invalidate and new scans
      // bump the counter so queued results become no-ops.
      final long captured = ++generation;
      scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
          dispatch(() -> {
            if (captured == generation && scanCall != null) advertisement(result);
          });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          dispatch(() -> {
            if (captured != generation || scanCall == null) return;
            for (ScanResult result : results) advertisement(result);
          });
        }

        @Override
        public void onScanFailed(int error) {
          dispatch(() -> {
            if (captured == generation) finishScan("unsupported", true);
          });
        }
      };
      ScanFilter filter = new ScanFilter.Builder()
          .setServiceUuid(new ParcelUuid(SERVICE)).build();
      ScanSettings settings = new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
      scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
      // After 15 seconds finishScan("complete", false) resolves the call with the collected hints
      // and keeps devices for connect.
      main.postDelayed(scanTimeout, 15000);
    } catch (SecurityException exception) {
      // A missing runtime permission surfaces as SecurityException and is reported as
      // unauthorized.
      finishScan("unauthorized", true);
    } catch (Exception exception) {
      finishScan("unsupported", true);
    }
  }

  private void advertisement(ScanResult result) {
    if (result.getScanRecord() == null) return;
    byte[] data = result.getScanRecord().getServiceData(new ParcelUuid(SERVICE));
    // Service data must be exactly 13 bytes, with byte 0 equal to 1 or 2 (returned as
    // protocolVersion), byte 1 equal to 1 and byte 2 equal to 0; anything else is skipped.
    if (data == null || data.length != 13 || (data[0] != 1 && data[0] != 2)
        || data[1] != 1 || data[2] != 0) return;
    String id = null;
    // A device that advertises again keeps its existing id, and its hint and RSSI are overwritten.
    for (Map.Entry<String, BluetoothDevice> entry : devices.entrySet()) {
      if (entry.getValue().equals(result.getDevice())) {
        id = entry.getKey();
        break;
      }
    }
    if (id == null) {
      // At most 40 distinct devices are kept; further new devices are ignored.
      if (devices.size() >= 40) return;
      id = UUID.randomUUID().toString();
      devices.put(id, result.getDevice());
    }
    // Bytes 3 to 6 become eight uppercase hex digits; bytes 0A FF 00 12 give "0AFF0012".
    String hint = String.format(Locale.ROOT, "%02X%02X%02X%02X",
        data[3] & 0xff, data[4] & 0xff, data[5] & 0xff, data[6] & 0xff);
    hints.put(id, new JSObject()
        .put("id", id)
        .put("product", "ato")
        .put("hint", hint)
        .put("rssi", result.getRssi())
        .put("protocolVersion", data[0]));
  }

  private void resolveScan(PluginCall call, String state, JSArray devices) {
    call.resolve(new JSObject().put("status", state).put("devices", devices));
  }

  private void finishScan(String state, boolean clearResults) {
    // A scan that reaches its timeout is rechecked: a missing or disabled adapter turns it into
    // powered_off, and a permission error into unauthorized, both clearing results.
    if (state.equals("complete")) {
      try {
        if (adapter() == null || !adapter().isEnabled()) {
          state = "powered_off";
          clearResults = true;
        }
      } catch (SecurityException exception) {
        state = "unauthorized";
        clearResults = true;
      }
    }
    main.removeCallbacks(scanTimeout);
    try {
      if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback);
    } catch (SecurityException ignored) {
    }
    scanner = null;
    scanCallback = null;
    PluginCall call = scanCall;
    scanCall = null;
    if (call != null) {
      // Only a complete scan returns devices; every other state returns an empty list.
      resolveScan(call, state, "complete".equals(state)
          ? new JSArray(new ArrayList<JSObject>(hints.values())) : new JSArray());
    }
    if (clearResults) {
      devices.clear();
      hints.clear();
    }
  }

  void stopScan() {
    if (scanCall == null) return;
    // Returns early when no scan is running, so a stray stop has no effect on stored results.
    ++generation;
    finishScan("cancelled", true);
  }

  /**
   * Ends the scan, rejects any pending session call as cancelled and forgets all discovered
   * devices.
   */
  void invalidate() {
    ++generation;
    finishScan("cancelled", true);
    cancel();
    devices.clear();
    hints.clear();
  }

  void destroy() {
    invalidate();
    bridge.removeWebViewListener(navigationListener);
    // Same lock as obtain(), so removal cannot interleave with a lookup.
    synchronized (NativeBleRuntime.class) {
      INSTANCES.remove(bridge);
    }
  }

  /**
   * Tracks the flag so the window is only changed on a real transition.
   */
  private void awake(boolean value) {
    if (value && !keepAwake) {
      keepAwake = true;
      bridge.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else if (!value && keepAwake) {
      keepAwake = false;
      bridge.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  void handle(PluginCall call) {
    if (!trusted()) {
      call.reject("ONBOARDING_UNAUTHORIZED");
      return;
    }
    String action = call.getString("action", "");
    // Cancel is accepted even while another call is pending, which it rejects.
    if (action.equals("cancel")) {
      cancel();
      call.resolve(new JSObject().put("cancelled", true));
      return;
    }
    if (pending != null) {
      call.reject("ONBOARDING_BUSY");
      return;
    }
    if (!connectAllowed()) {
      call.reject("ONBOARDING_BLUETOOTH_UNAVAILABLE");
      return;
    }
    // The call becomes pending before any work, so every failure below reaches it through fail().
    pending = call;
    main.removeCallbacks(idleTimeout);
    main.postDelayed(actionTimeout, 45000);
    try {
      if (action.equals("connect")) {
        String id = call.getString("deviceId", "");
        String appInstance = call.getString("appInstanceId", "");
        // appInstanceId must pass the uuid check; otherwise the Exception branch rejects with
        // ONBOARDING_INVALID_SESSION.
        OnboardingCrypto.require(OnboardingCrypto.uuid(appInstance));
        BluetoothDevice device = devices.get(id);
        if (device == null) {
          fail("ONBOARDING_SCAN_AGAIN");
          return;
        }
        // closeTransport() removes the action timer, so it is posted again for the new connection.
        closeTransport();
        main.postDelayed(actionTimeout, 45000);
        crypto = new OnboardingCrypto();
        // The hello frame is built now but sent only after notifications are enabled in
        // onDescriptorWrite.
        hello = crypto.hello(call.getData().opt("protocol"));
        instance = appInstance;
        awake(true);
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
          fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
          return;
        }
        // The call stays pending through the whole callback chain and is resolved by the hello
        // reply.
        gatt = device.connectGatt(bridge.getContext(), false, callbacks,
            BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) fail("ONBOARDING_DISCONNECTED");
        return;
      }
      // Every action other than connect needs a live crypto session and GATT.
      OnboardingCrypto.require(crypto != null && gatt != null);
      switch (action) {
        case "proof":
          // The session is established from the transcript before the proof frame is sent; the
          // reply is passed through unchanged.
          crypto.establish(call.getString("transcript", ""),
              call.getString("transcriptDigest", ""));
          send(new JSONObject()
              .put("action", "proof")
              .put("transcript", call.getString("transcript")), "plain");
          break;
        case "authorize":
          JSObject ticket = call.getObject("ticket");
          OnboardingCrypto.require(ticket != null);
          crypto.validateTicket(ticket);
          send(new JSONObject()
              .put("action", "authorize").put("ticket", ticket), "authorize");
          break;
        case "wifiScan":
        case "wifi":
        case "wire":
        case "registration":
        case "wifiCommit":
        case "wifiStatus":
          // Secure actions are allowed only after an authorize reply set authorized to true.
          OnboardingCrypto.require(authorized);
          // The call data is copied, its id removed, and sealed inside a secure frame.
          JSONObject inner = new JSONObject(call.getData().toString());
          inner.remove("id");
          send(new JSONObject().put("action", "secure")
              .put("frame", crypto.seal(inner)), "secure");
          break;
        default:
          fail("ONBOARDING_INVALID_REQUEST");
      }
    } catch (SecurityException exception) {
      fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
    } catch (Exception exception) {
      fail("ONBOARDING_INVALID_SESSION");
    }
  }

  /**
   * Replaces any previous output and reply state, then writes the first fragment; later fragments
   * follow from onCharacteristicWrite.
   */
  private void send(JSONObject frame, String mode) throws Exception {
    OnboardingCrypto.require(characteristic != null);
    byte[] bytes = OnboardingCrypto.canonical(frame).getBytes(StandardCharsets.UTF_8);
    output = bytes;
    // Frames must be 1 to 16384 bytes of canonical JSON.
    OnboardingCrypto.require(bytes.length > 0 && bytes.length <= 16384);
    replyMode = mode;
    offset = 0;
    deferredReply = null;
    // Stale fragments of an earlier reply must not merge with the reply to this frame.
    frames.clear();
    writeNext();
  }

  private void writeNext() {
    try {
      // Payload per fragment is min(180, mtu - 4): 19 bytes at the default MTU, 180 at 185; the
      // chunk carries one byte beyond its payload slice, hence the minus one.
      byte[] chunk = BleFrames.fragment(output, offset, Math.min(180, mtu - 4));
      offset += chunk.length - 1;
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      characteristic.setValue(chunk);
      // A false return means the write was not queued, so no acknowledgement would ever arrive.
      if (!gatt.writeCharacteristic(characteristic)) fail("ONBOARDING_DISCONNECTED");
    } catch (SecurityException exception) {
      fail("ONBOARDING_BLUETOOTH_UNAVAILABLE");
    } catch (Exception exception) {
      fail("ONBOARDING_DISCONNECTED");
    }
  }

  /**
   * Resolves the pending call and arms the idle timer while the connection stays open.
   */
  private void finish(JSONObject frame) {
    PluginCall call = pending;
    pending = null;
    main.removeCallbacks(actionTimeout);
    if (call != null) {
      try {
        call.resolve(JSObject.fromJSONObject(frame));
      } catch (JSONException exception) {
        call.reject("ONBOARDING_INVALID_FRAME");
        closeTransport();
        return;
      }
    }
    main.removeCallbacks(idleTimeout);
    if (gatt != null) main.postDelayed(idleTimeout, 300000);
  }

  private void fail(String code) {
    PluginCall call = pending;
    pending = null;
    closeTransport();
    if (call != null) call.reject(code);
  }

  private void cancel() {
    PluginCall call = pending;
    pending = null;
    closeTransport();
    if (call != null) call.reject("ONBOARDING_CANCELLED");
  }

  /**
   * Resets every per-connection field but leaves pending to the caller, so fail() and cancel()
   * decide how the call is rejected.
   */
  private void closeTransport() {
    main.removeCallbacks(actionTimeout);
    main.removeCallbacks(idleTimeout);
    BluetoothGatt active = gatt;
    gatt = null;
    if (active != null) {
      try {
        // disconnect and close are tried separately so a permission error on one does not skip the
        // other.
        active.disconnect();
      } catch (SecurityException ignored) {
      }
      try {
        active.close();
      } catch (SecurityException ignored) {
      }
    }
    if (crypto != null) crypto.close();
    crypto = null;
    characteristic = null;
    authorized = false;
    hello = null;
    deferredReply = null;
    output = null;
    frames.clear();
    mtu = 23;
    awake(false);
  }

  private void received(BluetoothGatt source, UUID changed, byte[] value) {
    dispatch(() -> {
      // Notifications are ignored when no call is waiting or when they come from another GATT or
      // characteristic.
      if (source != gatt || pending == null || !CHARACTERISTIC.equals(changed)) return;
      try {
        // accept returns null until the last fragment of a message has arrived.
        byte[] message = frames.accept(value);
        if (message == null) return;
        JSONObject frame = new JSONObject(new String(message, StandardCharsets.UTF_8));
        if (frame.has("error")) {
          String code = frame.getString("error");
          // Peripheral error codes are passed through only when they fit the ONBOARDING_ pattern;
          // any other value becomes ONBOARDING_FAILED.
          fail(code.matches("ONBOARDING_[A-Z_]{1,64}") ? code : "ONBOARDING_FAILED");
          return;
        }
        // Replies to secure and authorize frames arrive sealed under "frame" and are opened first;
        // authorized is true only for a Boolean true.
        if ("secure".equals(replyMode) || "authorize".equals(replyMode)) {
          frame = crypto.open(frame.getJSONObject("frame"));
          if ("authorize".equals(replyMode)) {
            authorized = frame.opt("authorized") instanceof Boolean
                && frame.getBoolean("authorized");
          }
        }
        // The hello reply is bound to the app instance id given with connect.
        if ("hello".equals(replyMode)) frame = crypto.bindHello(frame, instance);
        // A reply that arrives before the last fragment is acknowledged waits for the write to finish.
        if (output != null) {
          deferredReply = frame;
          return;
        }
        finish(frame);
      } catch (Exception exception) {
        // Any parse, decrypt or binding error fails the call and closes the transport.
        fail("ONBOARDING_INVALID_FRAME");
      }
    });
  }
}
