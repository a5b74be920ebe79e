/*
 * Tells whether an AsyncTask is running and not cancelled; null counts as not running.
 */
package ru.weltelor.android.utils.library;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

public final class ObjectUtils {
    public static boolean isRunning(@Nullable AsyncTask t) {
        return t != null && t.getStatus().equals(AsyncTask.Status.RUNNING) && !t.isCancelled();
    }
}
