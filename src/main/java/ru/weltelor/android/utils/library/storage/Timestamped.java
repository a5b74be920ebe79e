package ru.weltelor.android.utils.library.storage;

public abstract class Timestamped {
    /**
     * Public timestamp set at construction.
     */
    public long timestamp;

    public Timestamped(long ts) {
        timestamp = ts;
    }
}
