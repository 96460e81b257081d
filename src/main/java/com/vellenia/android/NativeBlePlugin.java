package com.vellenia.android;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bluetooth onboarding for the web app: hands its calls to the bridge's NativeBleRuntime, on the
 * main looper where the runtime keeps its state. The runtime checks trust, permissions and state.
 */
@CapacitorPlugin(name = "NativeBle")
public class NativeBlePlugin extends Plugin {
    private NativeBleRuntime runtime;

    @Override
    public void load() {
        runtime = NativeBleRuntime.obtain(getBridge());
    }

    @PluginMethod
    public void scan(final PluginCall call) {
        runtime.dispatch(() -> runtime.scan(call));
    }

    @PluginMethod
    public void stopScan(final PluginCall call) {
        runtime.dispatch(() -> {
            runtime.stopScan();
            call.resolve();
        });
    }

    /**
     * The onboarding actions: connect, proof, authorize, the secure actions and cancel.
     */
    @PluginMethod
    public void onboarding(final PluginCall call) {
        runtime.dispatch(() -> runtime.handle(call));
    }

    @Override
    protected void handleOnDestroy() {
        runtime.destroy();
    }
}
