/*
 * Selection field that keeps one chosen key, optionally listing a neutral choice first.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;

import java.util.Map;

public abstract class SingleSelectField<T, K> extends SelectionField<T, K> implements SingleSelection<T, K> {

    protected K selectedKey;
    /**
     * Extra first entry shown in the lists with a null key; it is never added to the values map.
     */
    protected T neutralValue;

    protected SingleSelectField(final Context context) {
        super(context);
    }

    @Override
    public boolean isValid() {
        return (!getImportant() ||
                values.size() > 0 && selectedKey != null);
    }

    public K getSelected() {
        if (selectedKey == null)
            throw new IllegalStateException("Nothing selected");
        return selectedKey;
    }

    public T getSelectedValue() {
        if (selectedKey == null) throw new IllegalStateException("Nothing selected");
        if (!values.containsKey(selectedKey))
            throw new IllegalStateException("Can not associate key to value");
        return values.get(selectedKey);
    }

    public void setNeutralValue(final T value) {
        this.neutralValue = value;
    }

    public void setSelected(final K key) {
        // Keys not offered in values clear the selection instead of being stored.
        if (key != null && values.containsKey(key)) {
            selectedKey = key;
        } else {
            selectedKey = null;
        }
        onDataChanged();
        notifyValueChanged(false);
    }

    @Override
    public void setValues(final Map<K, T> values) {
        super.setValues(values);
        // E.g. values {a: "A", b: "B"} with neutral "Any" give keyList [null, a, b] and valueList
        // ["Any", "A", "B"].
        if (neutralValue != null) {
            valueList.add(0, neutralValue);
            keyList.add(0, null);
        }
        // A previous selection survives only if its key is still offered.
        if (!keyList.contains(selectedKey)) {
            selectedKey = null;
        }
        onDataChanged();
        notifyValueChanged(false);
    }
}
