/*
 * Boolean form row where a tap anywhere on the row toggles a checkbox that ignores direct taps,
 * optionally gated by a Checkable that must report ready. The checkbox change listener turns the
 * checked state into the field value, storing true or null, and onDataChanged pushes the value
 * back into the checkbox.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.Checkable;
import ru.weltelor.android.realty.ui.fields.binding.BooleanConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;

public final class CheckBoxField extends BaseField<Boolean> implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    protected CheckBox checkBox;

    protected Converter<Boolean> binder;

    protected Checkable preChangeListener;

    public CheckBoxField(final Context context) {
        super(context);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void initViews() {
        super.inflateFieldLayout(0);
    }

    @Override
    public void createContent() {
        setOnClickListener(this);

        checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.field_checkbox, null);
        checkBox.setSelected(false);
        // The box itself ignores taps, so toggling goes only through onClick and its readiness
        // check.
        checkBox.setClickable(false);
        checkBox.setOnCheckedChangeListener(this);
        controlContainer.addView(checkBox);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Converter<Boolean> getValueBinder() {
        if (binder == null) {
            binder = new BooleanConverter();
        }
        return binder;
    }

    @Override
    protected void onDataChanged() {
        // Null and false both show as unchecked.
        checkBox.setChecked(value != null && value);
        refreshView();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Unchecking stores null rather than false.
        setValue(b ? b : null);
    }

    @Override
    public void onClick(View view) {
        // Without a listener the toggle always happens; with one it happens only while isReady
        // returns true.
        if (preChangeListener == null || preChangeListener.isReady()) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    public void setPreChangeListener(Checkable listener) {
        this.preChangeListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Mirrors the row's pressed state onto the checkbox so it highlights together with the
        // row.
        checkBox.setPressed(pressed);
    }
}
