/*
 * Callback that receives the absolute path of a picked or captured image.
 */
package ru.weltelor.android.utils.library.filepick;

/**
 * Receives the file chosen with {@link FilePicker}.
 */
public interface PathListener {
    void onPathPicked(String path);
}
