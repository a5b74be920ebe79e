/*
 * Selection field for a range: it keeps a "min" and a "max" key in a map and routes the inherited
 * single-selection methods to the "min" end. Each setter redraws and reports, and the value
 * getters look the stored key up in the offered values.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class RangeSelectField<K> extends SingleSelectField<String, K> implements RangeSelection<String, K> {

    /**
     * Holds the "min" and "max" keys; setSelectedMap can replace it with the caller's own map,
     * which is kept and returned as is.
     */
    protected Map<String, K> selectionMap;

    protected RangeSelectField(final Context context) {
        super(context);
        this.selectionMap = new HashMap<>();
        this.selectionMap.put("min", null);
        this.selectionMap.put("max", null);
    }

    /**
     * Throws IllegalStateException when the map is null or its key for this end is not a key of
     * values.
     */
    private String getValueForKey(String key) {
        if (selectionMap == null)
            throw new IllegalStateException("Nothing selected");
        if (!values.containsKey(selectionMap.get(key)))
            throw new IllegalStateException("Can not associate key to value");
        return values.get(selectionMap.get(key));

    }

    /**
     * Unlike SingleSelectField.setSelected, the key is stored without checking values, so a later
     * value lookup can throw.
     */
    private void setSelectionFor(K selection, String suffix) {
        this.selectionMap.put(suffix, selection);
        onDataChanged();
        notifyValueChanged(false);
    }

    @Override
    public boolean isValid() {
        // A required range needs at least one end chosen; e.g. min set and max null passes.
        return (!getImportant() || selectionMap != null
                && (selectionMap.get("min") != null
                || selectionMap.get("max") != null));
    }

    public K getMaxSelected() {
        return selectionMap.get("max");
    }

    public String getMaxSelectedValue(){
        return getValueForKey("max");
    }

    public K getMinSelected() {
        return getSelected();
    }

    public String getMinSelectedValue(){
        return getSelectedValue();
    }

    @Override
    public K getSelected() {
        return selectionMap.get("min");
    }

    public Map<String, K> getSelectedMap() {
        return selectionMap;
    }

    @Override
    public String getSelectedValue() {
        return getValueForKey("min");
    }

    public void setMaxSelected(final K key) {
        setSelectionFor(key, "max");
    }

    public void setMinSelected(final K key) {
        setSelected(key);
    }

    @Override
    public void setSelected(final K key) {
        setSelectionFor(key, "min");
    }

    /**
     * The given map becomes the field's state, so later changes through either reference are
     * shared.
     */
    public void setSelectedMap(final Map<String, K> map) {
        selectionMap = map;
        onDataChanged();
        notifyValueChanged(false);
    }
}
