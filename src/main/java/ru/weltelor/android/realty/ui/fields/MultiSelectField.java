/*
 * Selection field that keeps several chosen keys with their values in insertion order. Emptiness
 * depends only on that map, not on the inherited value, and both setSelected and setValues redraw
 * and report after replacing it.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class MultiSelectField<T, K> extends SelectionField<T, K> implements MultiSelection<T, K> {

    protected HashMap<K, T> selectedEntries;

    protected MultiSelectField(final Context context) {
        super(context);
        this.selectedEntries = new LinkedHashMap<>();
    }

    @Override
    public final boolean isEmpty() {
        return selectedEntries.size() == 0;
    }

    /**
     * Returns a live view of the current map; since setSelected and setValues replace the map, a
     * view taken earlier stops tracking.
     */
    public Set<K> getSelectedIndexes() {
        return selectedEntries.keySet();
    }

    public Collection<T> getSelectedValues() {
        return selectedEntries.values();
    }

    public void setSelected(final HashMap<K, T> selected) {
        selectedEntries = new LinkedHashMap<>();
        for (K key : selected.keySet()) {
            // Only the keys of the argument are used; each value is taken from the field's values,
            // so a key missing there maps to null.
            selectedEntries.put(key, values.get(key));
        }
        onDataChanged();
        notifyValueChanged(false);
    }

    @Override
    public void setValues(final Map<K, T> values) {
        super.setValues(values);

        //clean selected map
        HashMap<K, T> newSelectedEntries = new LinkedHashMap<>();
        // Keeps only selections still offered, refreshed with their new values; e.g. selected {a,
        // c} with new keys {a, b} leaves {a}.
        for (K key : selectedEntries.keySet()) {
            if (values.containsKey(key)) {
                newSelectedEntries.put(key, values.get(key));
            }
        }
        selectedEntries = newSelectedEntries;
        onDataChanged();
        notifyValueChanged(false);
    }
}
