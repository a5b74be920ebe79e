package ru.weltelor.android.utils.library.api.response;

import com.b.a.p;

/**
 * Lets the transport report the status code and headers before the body is read.
 */
public interface ResponseSettings {
    void setStatusCode(int statusCode);

    void setHeaders(p headers);
}
