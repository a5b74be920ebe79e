package ru.weltelor.android.utils.library.api.request;

/**
 * Reports how much of a request body has been sent.
 */
public interface RequestListener {

    /**
     * @param current bytes sent so far
     * @param total   body length in bytes, -1 when unknown
     */
    void onProgress(long current, long total);
}
