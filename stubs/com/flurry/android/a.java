package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's agent (an outside service, not rebuilt here). It keeps, in
 * this process, whether a session runs, the session's properties and the events logged in it, and
 * tells the session listener when a session starts. Nothing leaves the device.
 */
public final class a {
    private static boolean sessionActive;
    private static final Map<String, String> properties = new HashMap<>();
    /** Events logged during a session, oldest first, as the event name followed by its parameters. */
    public static final List<String> events = new ArrayList<>();

    private a() {
    }

    /** Starts a session, unless one runs, and tells the listener. */
    public static synchronized void startSession(b listener) {
        if (sessionActive) {
            return;
        }
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session runs. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
        properties.clear();
    }

    /** Logs an event with its parameters; outside a session it is dropped. */
    public static synchronized void a(String event, Map<String, String> parameters) {
        if (sessionActive) {
            events.add(event + " " + new HashMap<>(parameters));
        }
    }

    /** Sets a property of the running session. */
    public static synchronized void a(String name, String value) {
        if (sessionActive) {
            properties.put(name, value);
        }
    }
}
