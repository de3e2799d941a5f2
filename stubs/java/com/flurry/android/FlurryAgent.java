/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent, which can't be had here. It sends nothing:
 * it keeps the sessions and events in memory, where a test reads them.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static int openSessions;
    private static final List<String> events = new ArrayList<String>();
    private static final List<Map<String, String>> eventParameters =
        new ArrayList<Map<String, String>>();

    public static synchronized void init(final Context context, final String key) {
    }

    public static synchronized void onStartSession(final Context context, final String key) {
        openSessions++;
    }

    public static synchronized void onEndSession(final Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static synchronized void logEvent(final String eventId,
                                             final Map<String, String> parameters) {
        events.add(eventId);
        eventParameters.add(new HashMap<String, String>(parameters));
    }

    /** For tests: sessions started and not yet ended. */
    public static synchronized int getOpenSessions() {
        return openSessions;
    }

    /** For tests: the ids of the events logged, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    /** For tests: the parameters of the index-th event logged. */
    public static synchronized Map<String, String> getEventParameters(final int index) {
        return new HashMap<String, String>(eventParameters.get(index));
    }

    /** For tests: forgets the sessions and events. */
    public static synchronized void clear() {
        openSessions = 0;
        events.clear();
        eventParameters.clear();
    }
}
