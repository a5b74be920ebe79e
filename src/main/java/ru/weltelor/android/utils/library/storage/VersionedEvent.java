/*
 * Base for events stamped with an integer version, which subclasses supply on construction.
 */
package ru.weltelor.android.utils.library.storage;

public abstract class VersionedEvent {
    /**
     * Public version number set at construction.
     */
    public int version;

    public VersionedEvent(int version) {
        this.version = version;
    }
}
