/*
 * Holds a name, a description, a timestamp and a string list; the final accessors keep subclasses
 * such as ExtendedRecord from overriding them.
 */
package ru.weltelor.android.location.library.model;

import java.util.ArrayList;

public class BaseRecord {
    protected String name = "";
    protected String description = "";
    protected long timestamp;
    protected ArrayList<String> items = new ArrayList();

    public final void setName(String newName) {
        this.name = newName;
    }

    public final String getName() {
        return this.name;
    }

    public final void setDescription(String newDescription) {
        this.description = newDescription;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in this record.
     */
    public final ArrayList<String> getItems() {
        return this.items;
    }
}
