/*
 * Min/max pair of typed numbers, built on MinMaxField2's two text inputs and a map value keyed
 * "min" and "max". Validity compares the ends as floats with a comma read as a decimal point.
 * Emptiness also treats unparsable text as empty, and submit normalises the typed numbers through
 * BigDecimal before handing off.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;

public class NumericRangeField extends MinMaxField2 {
    public NumericRangeField(Context context) {
        super(context);
    }

    @Override
    public final boolean isValid() {
        // Valid when both blank on an optional field, when only one side is set, or when max is at
        // least min; a comma counts as decimal separator and unreadable text makes the pair invalid.
        return !getImportant() && isKeyBlank("min") && isKeyBlank("max")
                || isKeyBlank("min") && !isKeyBlank("max")
                || isKeyBlank("max") && !isKeyBlank("min")
                || !isKeyBlank("min") && !isKeyBlank("max") && isMaxAtLeastMin();
    }

    private boolean isMaxAtLeastMin() {
        try {
            // Worked case: "2,5" and "3" become 2.5 and 3.0, so max is at least min; text such as
            // "abc" makes the check false.
            return Float.parseFloat(value.get("max").replace(",", ".")) >= Float.parseFloat(value.get("min").replace(",", "."));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public final boolean isEmpty() {
        if (super.isEmpty()) return true;
        if (value == null) return true;
        if (value.get("max") == null && value.get("min") == null) return true;

        // Starts true and is cleared only after every present end parses as BigDecimal, so "12"
        // with null gives false, while "1x" gives true and the field counts as empty.
        boolean correct = true;
        try {
            if (value.get("min") != null) {
                new BigDecimal(value.get("min").replace(",","."));
            }
            if (value.get("max") != null) {
                new BigDecimal(value.get("max").replace(",","."));
            }
            correct = false;
        } catch (Exception e) {
        }
        return correct;
    }

    @Override
    public final void createContent() {
        super.createContent();
        // Both inputs get the plain number input type.
        minField.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxField.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void submit() {
        if (!isBlank(minField.getText().toString())) {
            // Rewrites the text in BigDecimal's canonical form, e.g. "007" becomes "7", before
            // super.submit runs.
            minField.setText(String.valueOf(new BigDecimal(minField.getText().toString())));
        }
        if (!isBlank(maxField.getText().toString())) {
            maxField.setText(String.valueOf(new BigDecimal(maxField.getText().toString())));
        }
        super.submit();
    }
}
