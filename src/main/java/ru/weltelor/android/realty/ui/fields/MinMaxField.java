/*
 * Lets the user pick a minimum and a maximum from one list of options in a dialog with two
 * spinners. setValues loads the key-to-label map and builds parallel key and label lists plus one
 * adapter per spinner. It must run before the row is tapped, because onClick attaches those
 * adapters. Choices live in selectionMap under "min" and "max"; the dialog's OK handler writes
 * them back, validity decides whether an error toast appears, and notifyValueChanged serializes
 * the map for the listener.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.SimpleMinMaxConverter;

/**
 *
 * Контрол выбора минимального и максимального значения из списка.
 */
public final class MinMaxField extends RangeSelectField<String> implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Serializes selectionMap into the single string sent to the value listener.
     */
    protected Converter<Map<String, String>> selectedMinMaxBinder;

    protected ArrayAdapter<String> minAdapter;
    protected ArrayAdapter<String> maxAdapter;

    protected Spinner minSpinner;
    protected Spinner maxSpinner;

    protected View dialogView;

    /**
     * Built on the first tap and reused for later ones.
     */
    private AlertDialog dialog;

    /**
     * Orders keys for the min-not-above-max check; it must be set before isValid sees both ends
     * chosen.
     */
    private Comparator<String> comparator;

    public MinMaxField(Context context) {
        super(context);
    }

    @Override
    protected void notifyValueChanged(boolean fromUser) {
        if (valueChangedListener != null) {
            // Reports the whole min/max pair rather than a single selected key.
            valueChangedListener.onValueChanged(getName(), getSelectedMinMaxBinder().serialize(selectionMap), fromUser);
        }
    }

    @Override
    public boolean isValid() {
        String min = selectionMap.get("min");
        String max = selectionMap.get("max");
        // Valid when neither end is chosen on a non-important field, when only one end is chosen,
        // or when both are chosen and the comparator ranks min at or below max; an important field
        // with neither end chosen is invalid.
        return !getImportant() && min == null && max == null
                || min == null && max != null
                || max == null && min != null
                || min != null && max != null && comparator.compare(min, max) <= 0;
    }

    @Override
    protected void createContent() {
        super.createContent();

        setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The dialog view is inflated once and reused, so the same two spinners serve every
        // opening.
        dialogView = inflater.inflate(R.layout.field_minmax_item, null);
        minSpinner = (Spinner) dialogView.findViewById(R.id.spinner_min_value);
        maxSpinner = (Spinner) dialogView.findViewById(R.id.spinner_max_value);
    }

    /**
     * Returns null; this field serializes through getSelectedMinMaxBinder instead.
     */
    public Converter<String> getSelectedBinder() {
        return null;
    }

    public Converter<Map<String, String>> getSelectedMinMaxBinder() {
        if (selectedMinMaxBinder == null) {
            selectedMinMaxBinder = new SimpleMinMaxConverter();
        }
        return selectedMinMaxBinder;
    }

    @Override
    public Converter<String> getValueBinder() {
        return null;
    }

    @Override
    protected void onDataChanged() {
        Resources resources = getResources();
        String min = selectionMap.get("min");
        String max = selectionMap.get("max");

        // A side counts as empty when its key is missing or blank or maps to a blank label.
        boolean minEmpty = TextUtils.isEmpty(min) || TextUtils.isEmpty(values.get(min));
        boolean maxEmpty = TextUtils.isEmpty(max) || TextUtils.isEmpty(values.get(max));

        // Equal keys collapse to one label instead of a range.
        boolean sameValues = !minEmpty && !maxEmpty && min.equals(max);

        // Worked case: labels A for min and B for max give sf_min_max filled with A and B; only
        // min gives sf_from_min; only max gives sf_to_max; neither gives an empty string.
        String txt = sameValues
                ? values.get(min)
                : !minEmpty && !maxEmpty
                ? resources.getString(R.string.sf_min_max, values.get(min), values.get(max))
                : !minEmpty
                ? resources.getString(R.string.sf_from_min, values.get(min))
                : !maxEmpty
                ? resources.getString(R.string.sf_to_max, values.get(max))
                : "";

        valueView.setText(txt);
        refreshView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling keeps the previous choice and only refreshes the invalid marking.
        setShowInvalid(!isValid());
        refreshView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The neutral entry, when present, has a null key, so picking it reads as no choice.
        String minKey = minSpinner.getSelectedItemPosition() >= 0 ? keyList.get(minSpinner.getSelectedItemPosition()) : null;
        // The spinner reports -1 when nothing is selected, and that too maps to a null key.
        String maxKey = maxSpinner.getSelectedItemPosition() >= 0 ? keyList.get(maxSpinner.getSelectedItemPosition()) : null;

        setMinSelected(minKey);
        setMaxSelected(maxKey);

        // The choice is stored even when invalid; the toast only informs, and the field stays
        // marked invalid.
        setShowInvalid(!isValid());
        if (!isValid()) {
            Toast.makeText(getContext(), R.string.minmax_field_incorrect_format, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnCancelListener(this);
            builder.setView(dialogView);

            dialog = builder.create();
        }

        // Adapters are reattached on every opening because setValues may have replaced them since
        // the last one.
        minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        minSpinner.setAdapter(minAdapter);
        maxSpinner.setAdapter(maxAdapter);

        // setValues has already dropped keys missing from keyList, so indexOf finds the stored
        // key; false skips the selection animation.
        if (selectionMap.get("min") != null) minSpinner.setSelection(keyList.indexOf(selectionMap.get("min")), false);
        if (selectionMap.get("max") != null) maxSpinner.setSelection(keyList.indexOf(selectionMap.get("max")), false);

        dialog.setTitle(label);
        dialog.show();
    }

    public void setComparator(Comparator<String> c) {
        this.comparator = c;
    }

    @Override
    public void setValues(Map<String, String> values) {
        this.values = values;

        valueList = new ArrayList<>(this.values.values());
        keyList = new ArrayList<>(this.values.keySet());

        // The neutral label goes first with a null key, so choosing it clears that end; keyList
        // and valueList stay index-aligned.
        if (neutralValue != null) {
            valueList.add(0, neutralValue);
            keyList.add(0, null);
        }

        if (!keyList.contains(selectedKey)) {
            selectedKey = null;
        }
        // Drops selections whose keys vanished from the new options, so the spinners never look
        // for a missing key.
        if (!keyList.contains(selectionMap.get("min"))) selectionMap.remove("min");
        if (!keyList.contains(selectionMap.get("max"))) selectionMap.remove("max");

        // Both adapters share valueList, so both spinners offer the same entries at the same
        // positions as keyList.
        minAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                valueList);

        maxAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                valueList);

        // Refreshes the summary text and reports the possibly trimmed selection as not coming from
        // the user.
        onDataChanged();
        notifyValueChanged(false);
    }
}
