/*
 * Base for fields that choose among keyed options. It keeps the options map plus key and value
 * lists in the map's order, and shows the choice in a text view that turns red while invalid
 * styling is requested and the field is invalid.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.view.ViewUtils;

public abstract class SelectionField<T, K> extends BaseField<T> implements SelectionOwner<T, K> {

    protected TextView valueView;
    /**
     * Keeps the map passed to setValues itself; the two lists are rebuilt from it on each call.
     */
    protected Map<K, T> values;
    protected ArrayList<T> valueList;
    protected ArrayList<K> keyList;

    protected SelectionField(final Context context) {
        super(context);
        // Set after the base constructor, so these are still null while createContent runs.
        this.values = new LinkedHashMap<>(0);
        this.valueList = new ArrayList<>(0);
        this.keyList = new ArrayList<>(0);
    }

    @Override
    protected final void updateStarVisibility() {
        super.updateStarVisibility();
        if (valueView != null) {
            boolean valid = !isInvalidShown() || isValid();
            int color = valid ? R.color.basic_gray : R.color.basic_red;
            valueView.setHintTextColor(ContextCompat.getColor(getContext(), color));
            color = valid ? R.color.accent : R.color.basic_red;
            valueView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    @Override
    protected void createContent() {
        valueView = new TextView(getContext());
        ViewUtils.setTextAppearance(valueView, getContext(), R.style.field_row_value_text);
        valueView.setHint(R.string.sf_default_value);
        valueView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.basic_gray));
        controlContainer.addView(valueView);
    }

    public Map<K, T> getValues() {
        return this.values;
    }

    public void setValues(final Map<K, T> values) {
        this.values = values;
        // Index i of valueList pairs with index i of keyList; subclasses may insert extra entries
        // into both lists without touching the map.
        this.valueList = new ArrayList<>(this.values.values());
        this.keyList = new ArrayList<>(this.values.keySet());
    }


}
