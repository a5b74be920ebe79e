/*
 * Holds one HTTP response body and turns it into text once, caching the string for later calls.
 * The body comes from an OkHttp ResponseBody or, through the deprecated constructor, from a raw
 * stream. The status code and headers are pushed in afterwards through the ResponseSettings
 * setters, and subclasses release the body through close.
 */
package ru.weltelor.android.utils.library.api.response;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public abstract class BaseResponse implements ResponseSettings {
    /**
     * Package-visible; ApplicationResponse reads its byte stream directly.
     */
    ResponseBody source;
    private InputStream stream;
    private String text;
    /**
     * Defaults to 0 until setStatusCode is called.
     */
    public int statusCode;
    private Headers headers;
    private boolean closed = false;


    public BaseResponse(final ResponseBody source) {
        this.source = source;
    }


    @SuppressWarnings("unused")
    @Deprecated
    protected BaseResponse(final InputStream stream) {
        this.stream = stream;
    }


    /**
     * Reads the body only on the first call; later calls return the cached string, even after
     * close. With neither a source nor a stream, the text is the empty string.
     */
    public final String getText() throws IOException {
        if (text == null) {
            if (source != null) {
                final byte[] bytes = source.bytes();
                final MediaType contentType = source.contentType();
                // falls back to the default charset when the content type names none
                Charset charset = Util.UTF_8;
                if (contentType != null && contentType.charset() != null) {
                    charset = contentType.charset();
                }
                text = new String(bytes, charset.name());
            } else {
                if (stream != null) {
                    // Stream text is decoded with the platform default charset, and readLine drops
                    // line breaks, so a multi-line body comes back joined into one line.
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    final StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    text = sb.toString();
                } else {
                    text = "";
                }
            }
        }
        return text;
    }


    @Override
    public final void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }


    @Override
    public final void setHeaders(final Headers headers) {
        this.headers = headers;
    }


    /**
     * The closed flag makes repeated calls harmless; if closing throws, the flag stays false and a
     * later call tries again.
     */
    protected final void close() {
        try {
            if (!closed) {
                if (source != null) {
                    source.close();
                }
                if (stream != null) {
                    stream.close();
                }
                closed = true;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

}
