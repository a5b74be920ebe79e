package ru.weltelor.android.utils.library.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import ru.weltelor.android.utils.library.image.loader.LoadRequest;

/**
 * Загрузчик миниатюр локальных фото в {@link ImageView}, поверх Universal Image Loader.
 */
public final class ImageLoader {

    private final com.nostra13.universalimageloader.core.ImageLoader loader;
    private final DisplayImageOptions options;

    public ImageLoader(Context context) {
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The app configures the loader at start; a default configuration is used otherwise.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        // Camera photos are turned by their EXIF orientation and decoded to the view size.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Decodes the file at path into view in the background; listener gets the events with path.
     */
    public void load(String path, ImageView view, LoadRequest.LoadListener listener) {
        loader.displayImage(ImageDownloader.Scheme.FILE.wrap(path), view, options,
                new LoadRequest(path, listener));
    }
}
