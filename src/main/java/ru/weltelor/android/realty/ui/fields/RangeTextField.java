/*
 * Field whose value is a map with "min" and "max" entries, shown in a single text view under the
 * label. A required field is valid once either end is set, and invalid styling turns the text and
 * hint red.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.view.ViewUtils;

public abstract class RangeTextField<K> extends BaseField<Map<String, K>> {

    protected TextView valueView;

    public RangeTextField(final Context context) {
        super(context);
        // Assigned after the base constructor, so initViews and createContent run while the value
        // is still null.
        this.value = new HashMap<>();
        this.value.put("min", null);
        this.value.put("max", null);
    }

    @Override
    public boolean isValid() {
        return (!getImportant() || value != null && (value.get("min") != null || value.get("max") != null));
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

    @Override
    public void setValue(Map<String, K> value) {
        setValueInternal(value);
        setShowInvalid(!isValid());
        onDataChanged();
        notifyValueChanged(false);
    }
}
