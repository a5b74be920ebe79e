package ru.weltelor.android.utils.library.storage;

public abstract class Versioned {
    /**
     * Public version number set at construction.
     */
    public int version;

    public Versioned(int version) {
        this.version = version;
    }
}
