package ru.weltelor.android.utils.library.api.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b.a.z;

import java.io.InputStream;

/**
 * Base for responses whose body is read as an image rather than parsed as JSON.
 */
public abstract class ApplicationResponse extends StatusResponse {

    public ApplicationResponse(final z source) {
        super(source);

    }


    /**
     * Decodes the body into a bitmap and then closes the response, so it can be called once per
     * response.
     */
    public final Bitmap getBitmap() {
        final InputStream stream = source.c();
        final Bitmap result = BitmapFactory.decodeStream(stream);
        close();
        return result;
    }
}
