/*
 * Checked exception carrying a numeric status code alongside its message.
 */
package ru.weltelor.android.utils.library.api.response;

public final class StatusException extends Exception {
    public int code = 0;

    public StatusException(final int code, final String detailMessage) {
        super(detailMessage);
        this.code = code;
    }
}
