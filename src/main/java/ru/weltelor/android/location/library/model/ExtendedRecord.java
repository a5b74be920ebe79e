/*
 * Adds a note, an address and a distance to the fields inherited from BaseRecord; setters store
 * values unchecked, the strings start empty and the distance starts at zero.
 */
package ru.weltelor.android.location.library.model;

public final class ExtendedRecord extends BaseRecord {
    protected String note = "";
    protected String address = "";
    protected long distance;

    public void setAddress(String newAddress) {
        this.address = newAddress;
    }

    public String getAddress() {
        return this.address;
    }

    public void setNote(String newNote) {
        this.note = newNote;
    }

    public void setDistance(long newDistance) {
        this.distance = newDistance;
    }

    public String getNote() {
        return this.note;
    }
}
