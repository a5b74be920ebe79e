/*
 * Numeric range field with a unit: the dialog adds a unit spinner to the inherited min and max
 * editors, and submit stores a map with "min", "max" and "_Type" entries. The TypedMapConverter
 * binder, made lazily, serializes that map and pulls the unit key back out for the spinner and the
 * display text. setOptions supplies the unit keys and names used by the index lookups, so it must
 * run before a value is shown or submitted.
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
import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.TypedMapConverter;

public final class RangeUnitField extends NumericRangeField {
    protected ArrayAdapter<String> typeAdapter;
    private LinearLayout typeContainer;
    private Spinner unitSpinner;
    /**
     * Unit keys and names in the option map's order, matched by index.
     */
    private ArrayList<String> typeKeys;
    private ArrayList<String> typeValues;

    public RangeUnitField(Context context) {
        super(context);
    }

    /**
     * Finds the unit by serializing the whole map and extracting its type; -1 when there is no
     * value or the unit is not offered.
     */
    private int getSelectedTypeIndex() {
        TypedMapConverter stringBinder = (TypedMapConverter) getValueBinder();
        return value != null ? typeKeys.indexOf(stringBinder.extractType(stringBinder.serialize(value))) : -1;
    }

    @Override
    public final Converter<Map<String, String>> getValueBinder() {
        if (mapBinder == null) mapBinder = new TypedMapConverter();
        return mapBinder;
    }

    @Override
    protected final void onDataChanged() {
        // Appends the unit name to the text the inherited redraw produced, only when that text is
        // non-empty and the unit is known.
        super.onDataChanged();
        int selection = getSelectedTypeIndex();

        if (valueView.getText().length() > 0 && selection != -1) {
            valueView.append(String.format(" (%s)", typeValues.get(selection)));
        }
    }

    @Override
    public final void submit() {
        String selectedType;
        // Positions 0 and -1 both fall back to the first unit key, so at least one unit option
        // must be set.
        if (unitSpinner.getSelectedItemPosition() > 0) {
            selectedType = typeKeys.get(unitSpinner.getSelectedItemPosition());
        } else {
            selectedType = typeKeys.get(0);
        }

        String lowerBound = minField.getText().toString();
        String upperBound = maxField.getText().toString();
        Map<String, String> data = new HashMap<>();
        // Blank bounds become null, so an untouched editor leaves that end unset; e.g. min "" and
        // max "90" store min null and max "90".
        lowerBound = lowerBound.length() > 0 ? lowerBound : null;
        data.put("min", lowerBound);
        upperBound = upperBound.length() > 0 ? upperBound : null;
        data.put("max", upperBound);
        selectedType = TextUtils.isEmpty(selectedType) ? null : selectedType;
        data.put("_Type", selectedType);
        setValue(data);
        // Rechecks the stored map and warns with a toast when it fails validation.
        boolean valid = isValid();
        setShowInvalid(!valid);
        if (!valid) {
            Toast.makeText(getContext(),
                    R.string.minmax_field_incorrect_format,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected final void showDialog() {
        // Spinner shown only when more than one unit is offered; with exactly one, its name goes
        // into the dialog title after super.showDialog instead.
        typeContainer.setVisibility(typeAdapter != null && typeAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        unitSpinner.setAdapter(this.typeAdapter);
        unitSpinner.setSelection(getSelectedTypeIndex());
        // The banner view is created once after dismissal and kept in extraView.
        if (extraView == null && notificationBuilder != null && notificationBuilder.isDismissed()) {
            extraView = notificationBuilder.createView();
            ((LinearLayout) layout).addView(extraView);
        }
        super.showDialog();
        if (typeAdapter != null && typeAdapter.getCount() == 1) {
            dialog.setTitle(String.format("%s (%s)", label, typeValues.get(0)));
        }
    }

    @Override
    protected final void inflateLayout() {
        super.inflateLayout();
        LayoutInflater context = LayoutInflater.from(layout.getContext());
        ViewGroup commonField = (ViewGroup) layout;
        // Inflated unattached and appended to the inherited dialog layout that super.inflateLayout
        // prepared.
        typeContainer = (LinearLayout) context.inflate(R.layout.common_field_type, commonField, false);
        commonField.addView(typeContainer);
        unitSpinner = (Spinner) typeContainer.findViewById(R.id.spinner_units);
    }

    public final void setOptions(Map<String, String> options) {
        this.typeKeys = new ArrayList<>(options.keySet());
        this.typeValues = new ArrayList<>(options.values());
        typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, typeValues);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(typeAdapter);
    }
}
