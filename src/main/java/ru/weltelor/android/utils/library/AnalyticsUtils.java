/*
 * Sends named events to Flurry, with an optional map of string parameters, and logs which activity
 * was opened.
 */
package ru.weltelor.android.utils.library;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUtils {
    public static void logEvent(String eventId, Map<String, String> params) {
        if (params != null) {
            FlurryAgent.logEvent(eventId, params);
        } else {
            FlurryAgent.logEvent(eventId);
        }
    }

    public static boolean logActivityOpened(Context context) {
        Map<String, String> parameters = new HashMap<>();
        // The value is the simple name of the runtime class, so a subclass of an activity reports
        // its own name.
        parameters.put("Activity Name", context.getClass().getSimpleName());
        logEvent("Activity opened", parameters);

        return true;
    }
}
