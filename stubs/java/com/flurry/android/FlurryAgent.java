// Stand-in for the Flurry Analytics SDK's FlurryAgent (the SDK is not available here).
// Keeps the settings, the open sessions and, while event logging is on and the agent has been
// initialised, the events it is given (name and parameters). Nothing leaves the device.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static boolean logEnabled;
    private static boolean logEvents = true;
    private static boolean captureUncaughtExceptions;
    private static String apiKey;
    private static int openSessions;
    private static final List<Map<String, String>> events = new ArrayList<>();

    private FlurryAgent() {
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        // Only stored here; the real FlurryAgent turns its own logcat output on or off.
        logEnabled = enabled;
    }

    public static synchronized void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        // Only stored; no uncaught-exception handler is installed, unlike the real agent.
        captureUncaughtExceptions = capture;
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, Collections.<String, String>emptyMap());
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        if (!logEvents || apiKey == null) {
            return;
        }
        Map<String, String> event = new HashMap<>(parameters);
        event.put("event", eventName);
        events.add(event);
    }
}
