/*
 * Reports whether the device has a connected active network and, on request, shows an offline
 * toast at most once per interval. The time of the last toast is kept per instance.
 */
package ru.weltelor.android.utils.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public final class ConnectivityChecker {
    private Context context;
    private int toastIntervalMs;
    /**
     * Starts at 0, so the first offline check that asks for a notification shows the toast.
     */
    private long lastToastTime;

    public ConnectivityChecker(Context context, int toastIntervalMs) {
        this.context = context;
        this.toastIntervalMs = toastIntervalMs;
        lastToastTime = 0;
    }

    public final boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // No active network gives null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public final boolean checkOnline(boolean showNotification) {
        boolean isOnline = isOnline();
        if (!isOnline && showNotification) {
            long now = Clock.now().getTimeInMillis();
            // With interval 3000 and a toast at 10000 ms, a call at 12000 is skipped and one at
            // 13000 shows it.
            if ((now - lastToastTime) >= toastIntervalMs) {
                lastToastTime = now;
                Toast.makeText(context, R.string.offline, Toast.LENGTH_LONG).show();
            }
        }

        return isOnline;
    }
}
