/*
 * Outcome of one request: the typed result, the params it used, and a status with message, where
 * status 0 with an empty message means success.
 */
package ru.weltelor.android.realty.app;

import ru.weltelor.android.utils.library.storage.StatusResult;

public final class TimedResult<P, R> extends StatusResult {

    public R result;
    public String message;

    public P params;

    public TimedResult(R result, P params, long status, String message) {
        super(status);

        this.result = result;
        this.message = message;

        this.params = params;
    }
}
