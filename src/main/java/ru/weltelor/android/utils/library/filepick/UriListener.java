/*
 * Contract for the object that forwards FilePicker's activity results: one call per picked uri,
 * one per capture.
 */
package ru.weltelor.android.utils.library.filepick;

import android.net.Uri;

/**
 * Receives the activity results of {@link FilePicker}'s intents: request code 1 gives the picked
 * images one by one, request code 2 the end of a capture.
 */
public interface UriListener {
    /**
     * Called once for each image when several are picked.
     */
    void onUriPicked(Uri uri);

    /**
     * @param success true when the camera returned RESULT_OK
     */
    void onCaptureResult(boolean success);
}
