package com.vellenia.android;

import org.json.JSONObject;

/**
 * Holds the latest notification tap so a web app that loads after the tap can still read it; the
 * detail is handed out once.
 */
final class NativeNotificationState {
    private static JSONObject latestTap;

    private NativeNotificationState() {}

    static synchronized void set(JSONObject detail) {
        latestTap = detail;
    }

    static synchronized JSONObject take() {
        JSONObject detail = latestTap;
        latestTap = null;
        return detail;
    }
}
