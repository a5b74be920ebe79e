/*
 * Shows a toast at most once per interval for each integer key; the default interval is 5000 ms.
 */
package ru.weltelor.android.utils.library;

import android.widget.Toast;

import java.util.HashMap;

public final class ToastThrottle {
    private HashMap<Integer, Long> lastShownTimes;
    private int intervalMs;

    public ToastThrottle() {
        this(5000);
    }

    public ToastThrottle(int intervalMs) {
        this.intervalMs = intervalMs;
        lastShownTimes = new HashMap<Integer, Long>();
    }

    public final boolean showThrottled(Toast toast, int key) {
        // Despite its name this is the earliest allowed time. An unseen key gives 0 plus the
        // interval, so it shows; a key shown at 10000 is next allowed at 15000.
        long lastShown = (lastShownTimes.containsKey(key) ? lastShownTimes.get(key) : 0) + intervalMs;
        long now = System.currentTimeMillis();

        boolean shouldShow = now >= lastShown;
        if (shouldShow) {
            toast.show();
            lastShownTimes.put(key, now);
        }

        return shouldShow;
    }
}
