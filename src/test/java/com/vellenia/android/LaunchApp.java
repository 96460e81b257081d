package com.vellenia.android;

import android.view.View;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginManager;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: starts the app in Robolectric as the manifest declares
 * it and prints what the launch shows. Left out of `mvn test` by the surefire excludes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        MainActivity activity = AppHarness.start().get();
        Bridge bridge = activity.getBridge();
        TextView subtitle = activity.findViewById(R.id.vellenia_launch_subtitle);
        View retry = activity.findViewById(R.id.vellenia_launch_retry);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("overlay:     \"" + subtitle.getText() + "\", retry "
            + (retry.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("app URL:     " + bridge.getAppUrl());
        for (Class<? extends Plugin> type : new PluginManager(activity.getAssets()).loadPluginClasses()) {
            String name = type.getAnnotation(CapacitorPlugin.class).name();
            System.out.println("plugin:      " + name + (bridge.getPlugin(name) == null ? " (not loaded)" : " (loaded)"));
        }
    }
}
