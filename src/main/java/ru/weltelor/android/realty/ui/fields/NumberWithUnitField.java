/*
 * Numeric field whose value also carries a unit: the dialog pairs the number editor with a unit
 * spinner, and committing stores a comma-separated "number,unitKey" string. The ValueTypeConverter
 * binder, reached through csvToJson, splits that string back into number and unit for the hint,
 * the editor and validation. setOptions must run before any value is shown, because the unit key
 * and name lists it builds are read by index lookups elsewhere.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.ValueTypeConverter;

public final class NumberWithUnitField extends NumericField {

    protected ArrayAdapter<String> unitAdapter;
    /**
     * Same object getValueBinder returns, cast once so the type and number extractors are at hand.
     */
    private ValueTypeConverter unitBinder;
    private LinearLayout unitContainer;
    private Spinner unitSpinner;
    /**
     * Unit keys and display names in the option map's order; index i of one matches index i of the
     * other.
     */
    private ArrayList<String> unitKeys;
    private ArrayList<String> unitValues;

    public NumberWithUnitField(Context context) {
        super(context);
        this.unitBinder = (ValueTypeConverter) getValueBinder();
    }

    /**
     * Position of the value's unit among unitKeys, or -1 when there is no value or its unit is not
     * offered.
     */
    private int getSelectedTypeIndex() {
        return value != null ? unitKeys.indexOf(unitBinder.extractType(
                ValueTypeConverter.csvToJson(value))) : -1;
    }

    /**
     * Only required fields check the number: it must be present, above zero and at most 1e9;
     * non-required ones are always valid.
     */
    @Override
    public final boolean isValid() {
        String number = unitBinder.extractValue(
                ValueTypeConverter.csvToJson(value));
        return (!getImportant() ||
                !isEmpty() &&
                        isPositive(number) &&
                        isWithinLimit(number));
    }

    @Override
    public final Converter<String> getValueBinder() {
        if (valueBinder == null) valueBinder = new ValueTypeConverter();
        return valueBinder;
    }

    @Override
    protected final void onDataChanged() {
        // Shows the number alone, then appends the unit name when both are known; e.g. number "50"
        // whose unit is named "m²" shows "50 (m²)".
        hintView.setText(unitBinder.extractValue(ValueTypeConverter.csvToJson(value)));
        int selection = getSelectedTypeIndex();

        if (hintView.getText().length() > 0 && selection != -1) {
            hintView.append(String.format(" (%s)", unitValues.get(selection)));
        }

        refreshView();
    }

    @Override
    protected final void showDialog() {
        // The spinner is shown only when there is a choice of more than one unit.
        unitContainer.setVisibility(unitAdapter != null && unitAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        unitSpinner.setAdapter(this.unitAdapter);
        unitSpinner.setSelection(getSelectedTypeIndex());
        // The banner is added once, on the first opening after it was dismissed, and then kept in
        // extraView.
        if (extraView == null && notificationBuilder != null && notificationBuilder.isDismissed()) {
            extraView = notificationBuilder.createView();
            ((LinearLayout) dialogView).addView(extraView);
        }
        super.showDialog();
        // With a single unit the spinner is hidden, so its name goes into the title instead, e.g.
        // label "Area" and unit "m²" give "Area (m²)".
        if (unitAdapter != null && unitAdapter.getCount() == 1) {
            dialog.setTitle(String.format("%s (%s)", label, unitValues.get(0)));
        }
        // The editor gets only the number part, not the stored unit.
        editText.setText(unitBinder.extractValue(ValueTypeConverter.csvToJson(value)));
    }

    @Override
    protected final void initEditText() {
        super.initEditText();
        LayoutInflater context = LayoutInflater.from(dialogView.getContext());
        ViewGroup commonField = (ViewGroup) dialogView;
        // Inflated without attaching, then appended to dialogView after the inherited editor
        // setup.
        unitContainer = (LinearLayout) context.inflate(R.layout.common_field_type, commonField, false);
        commonField.addView(unitContainer);
        unitSpinner = (Spinner) unitContainer.findViewById(R.id.spinner_units);
    }

    @Override
    public final void commitText() {
        String selection;
        // Position 0 and the no-selection position -1 both fall back to the first unit key, so at
        // least one unit option must be set.
        if (unitSpinner.getSelectedItemPosition() > 0) {
            selection = unitKeys.get(unitSpinner.getSelectedItemPosition());
        } else {
            selection = unitKeys.get(0);
        }
        // E.g. "120" with unit key "m" gives "120,m"; the text is stored before it is checked.
        String data = String.format("%s,%s", editText.getText().toString(), selection);
        setValue(data);
        String numberValue = unitBinder.extractValue(ValueTypeConverter.csvToJson(value));
        // Warnings are shown only for a non-empty number, even if the field is not required; the
        // value is already stored either way.
        if (!TextUtils.isEmpty(numberValue)) {
            if (!isPositive(numberValue)) {
                Toast.makeText(getContext(),
                        R.string.numeric_not_integer,
                        Toast.LENGTH_LONG).show();
            } else if (!isWithinLimit(numberValue)) {
                Toast.makeText(getContext(),
                        R.string.numeric_too_long,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies keys and names in the map's iteration order; needs unitSpinner, which initEditText
     * creates.
     */
    public final void setOptions(Map<String, String> options) {
        this.unitKeys = new ArrayList<>(options.keySet());
        this.unitValues = new ArrayList<>(options.values());
        unitAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, unitValues);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
    }
}
