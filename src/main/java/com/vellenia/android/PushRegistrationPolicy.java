/*
 * Decides whether a push-token registration is sent as a POST of a caller-built payload or as a
 * PUT replacing a previously registered token. A policy holds only that previous token, and null
 * means a fresh registration. sync chooses the form from the current and registered tokens,
 * afterConflict turns a fresh registration into a replacement, and UnprovenConflict records a
 * generation and token pair that blocks matching attempts.
 */
package com.vellenia.android;

import org.json.JSONException;
import org.json.JSONObject;

final class PushRegistrationPolicy {
    private final String previousFcmToken;

    private PushRegistrationPolicy(String previousFcmToken) {
        this.previousFcmToken = previousFcmToken;
    }

    static PushRegistrationPolicy register() {
        return new PushRegistrationPolicy(null);
    }

    static PushRegistrationPolicy sync(
        String currentFcmToken, String registeredFcmToken, boolean tokenDeliveredByService
    ) {
        // With no registered token, or when the service-delivered token matches the registered one,
        // a plain registration is sent.
        if (registeredFcmToken == null || (tokenDeliveredByService && registeredFcmToken.equals(currentFcmToken))) {
            return register();
        }
        return new PushRegistrationPolicy(registeredFcmToken);
    }

    static final class UnprovenConflict {
        private final long generation;
        private final String token;

        UnprovenConflict(long generation, String token) {
            this.generation = generation;
            this.token = token;
        }

        boolean blocks(long generation, String token) {
            // Blocks only when both the generation and the token match.
            return this.generation == generation && this.token.equals(token);
        }
    }

    String method() {
        return previousFcmToken == null ? "POST" : "PUT";
    }

    JSONObject payload(String deviceId, String fcmToken, JSONObject registrationPayload) throws JSONException {
        // POST sends the caller's payload unchanged; PUT sends just the device id and the new and
        // previous tokens.
        if (previousFcmToken == null) return registrationPayload;
        return new JSONObject()
            .put("deviceId", deviceId)
            .put("fcmToken", fcmToken)
            .put("previousFcmToken", previousFcmToken);
    }

    PushRegistrationPolicy afterConflict(String registeredFcmToken) {
        // Returns null when already a replacement or when no registered token is known, so a
        // conflict converts a registration at most once.
        if (previousFcmToken != null || registeredFcmToken == null) return null;
        return new PushRegistrationPolicy(registeredFcmToken);
    }
}
