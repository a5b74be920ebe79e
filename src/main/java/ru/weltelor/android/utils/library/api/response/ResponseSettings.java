/*
 * Setters through which a response receives its status code and headers.
 */
package ru.weltelor.android.utils.library.api.response;

import com.squareup.okhttp.Headers;

public interface ResponseSettings {
    void setStatusCode(int statusCode);

    void setHeaders(Headers headers);
}
