/*
 * Adapts the image loader's four-callback listener to LoadListener. Each loader event becomes
 * exactly one LoadListener call carrying the path given at construction. The loader's own URI,
 * target view and fail reason are dropped. A new instance is needed for each path, since the path
 * is fixed in the constructor.
 */
package ru.weltelor.android.utils.library.image.loader;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * One image load: passes the image loader's events on to a {@link LoadListener}, keyed by the file
 * path the caller asked for.
 */
public final class LoadRequest implements ImageLoadingListener {

    /**
     * Events of one load, each with the requested file path.
     */
    public interface LoadListener {
        void onLoadStarted(String path);

        void onLoadSuccess(String path, Bitmap bitmap);

        void onLoadCancelled(String path);

        void onLoadFailed(String path);
    }

    /**
     * Reported in every event in place of imageUri, so a listener matches events by the exact
     * string it passed in.
     */
    private final String path;
    private final LoadListener listener;

    public LoadRequest(String path, LoadListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        listener.onLoadStarted(path);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // The FailReason is not passed on, so every kind of failure looks the same to the
        // listener.
        listener.onLoadFailed(path);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A file that decodes to nothing counts as a failure.
        if (loadedImage == null) {
            listener.onLoadFailed(path);
        } else {
            listener.onLoadSuccess(path, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // Cancellation is kept apart from failure, so a listener can tell the two apart.
        listener.onLoadCancelled(path);
    }
}
