/*
 * Keeps a label, a string list and two longs, strength and weight, which both default to zero.
 */
package ru.weltelor.android.location.library.model;

import java.util.ArrayList;

public final class SignalRecord {
    protected String label = "";
    protected ArrayList<String> items = new ArrayList();
    protected long strength;
    protected long weight;

    /**
     * Returns the record's own list, so adding to it changes this record.
     */
    public ArrayList<String> getItems() {
        return this.items;
    }

    public void setLabel(String newLabel) {
        this.label = newLabel;
    }

    public void setWeight(long newWeight) {
        this.weight = newWeight;
    }

    public void setStrength(long newStrength) {
        this.strength = newStrength;
    }
}
