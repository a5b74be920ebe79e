/*
 * init ignores the API key here, while the Flurry SDK uses it to set up reporting.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Plain stand-in for the Flurry analytics SDK, which no registry serves: the seven static calls
 * the app makes, keeping only whether a session is open. Nothing is recorded or sent.
 */
public final class FlurryAgent {
    private static int sessions;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static synchronized void onStartSession(Context context) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static synchronized boolean isSessionActive() {
        return sessions > 0;
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
