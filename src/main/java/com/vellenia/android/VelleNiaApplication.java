/*
 * Startup hook that creates notification channels, then initializes Firebase and starts device
 * registration only when initialization returns an app. The channels are created whether or not
 * Firebase initializes.
 */
package com.vellenia.android;

import android.app.Application;

public class VelleNiaApplication extends Application {
    private static final String TAG = "VelleNiaFCM";

    @Override
    public void onCreate() {
        super.onCreate();
        FcmService.ensureChannels(this);
        // A null result is treated as not configured and only logged.
        boolean configured = com.google.firebase.FirebaseApp.initializeApp(this) != null;
        if (configured) {
            android.util.Log.d(TAG, "Firebase initialized");
            DeviceRegistrationManager.getInstance(this).start();
        } else {
            android.util.Log.w(TAG, "Firebase initialization failed");
        }
    }
}
