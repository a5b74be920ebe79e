/*
 * Checked exception for a response failure, with or without a detail message.
 */
package ru.weltelor.android.utils.library.api.response;

public final class ResponseException extends Exception {

    public ResponseException() {
    }


    public ResponseException(final String detailMessage) {
        super(detailMessage);
    }
}
