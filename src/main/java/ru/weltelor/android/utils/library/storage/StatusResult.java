/*
 * Base for results that carry a numeric status code, which subclasses pass to the constructor.
 */
package ru.weltelor.android.utils.library.storage;

public abstract class StatusResult {
    /**
     * Public status code set at construction; 0 means success.
     */
    public long errorCode;

    public StatusResult(long errorCode) {
        this.errorCode = errorCode;
    }
}
