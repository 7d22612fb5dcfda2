/*
 * Sends named analytics events to EventReporter, always with a parameter map. The first two
 * methods build the map, and all of them funnel into logEventWithParams.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
    public static void logEvent(Context context, String eventName) {
        Map<String, String> params = new HashMap<>();
        logEventWithParams(context, eventName, params);
    }

    public static void logEventWithParam(Context context, String eventName, String key, String value) {
        Map<String, String> params = new HashMap<>();
        // A null key sends the event with an empty map. A null value becomes an empty string, so
        // the map never holds a null value.
        if (key != null) {
            params.put(key, (value == null ? "" : value));
        }
        logEventWithParams(context, eventName, params);
    }

    public static void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        EventReporter.reportEventWithParams(eventName, params);
    }
}
