/*
 * Extends the JSON status response with a way to read the body as an image instead of as text.
 */
package ru.weltelor.android.utils.library.api.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public abstract class ApplicationResponse extends StatusResponse {

    public ApplicationResponse(final ResponseBody source) {
        super(source);

    }


    /**
     * Returns null when the stream cannot be opened or the bytes do not decode; the body is closed
     * either way afterwards.
     */
    public final Bitmap getBitmap() {
        Bitmap result = null;
        try {
            final InputStream stream = source.byteStream();
            result = BitmapFactory.decodeStream(stream);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        close();
        return result;
    }
}
