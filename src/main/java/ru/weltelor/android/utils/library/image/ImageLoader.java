/*
 * Shows local image files in image views through the shared Universal Image Loader, which must
 * already be configured. Each call turns the path into a file uri and attaches a LoadRequest built
 * from the path and the listener.
 */
package ru.weltelor.android.utils.library.image;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import ru.weltelor.android.utils.library.image.loader.LoadRequest;

/**
 * Загрузчик миниатюр локальных фото в {@link ImageView}, поверх Universal Image Loader, который
 * приложение настраивает при старте.
 */
public final class ImageLoader {

    /**
     * The library singleton, so every instance of this class shares its settings and caches.
     */
    private final com.nostra13.universalimageloader.core.ImageLoader loader;

    public ImageLoader(Context context) {
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Decodes the file at path into view in the background; listener gets the events with path.
     */
    public void load(String path, ImageView view, LoadRequest.LoadListener listener) {
        // A file: uri built from the path; LoadRequest keeps the raw path so the listener's events
        // carry it.
        loader.displayImage(ImageDownloader.Scheme.FILE.wrap(path), view, new LoadRequest(path, listener));
    }
}
