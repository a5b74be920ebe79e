/*
 * Text field that accepts decimal input and treats its string value as a number above zero and at
 * most 1e9. Committed text is normalized through BigDecimal, blank or zero values are stored as
 * null so they count as empty, and out-of-range input triggers a toast.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import java.math.BigDecimal;

import ru.weltelor.android.realty.r74.R;

public class NumericField extends TextField {

    public NumericField(final Context context) {
        super(context);
    }


    /**
     * Parse failures come back as Float.MIN_VALUE, the smallest positive float, so this rejects
     * them along with zero and negatives: "abc" and "-3" give false, "0.5" gives true.
     */
    protected static boolean isPositive(String number) {
        return parseNumber(number) > Float.MIN_VALUE;
    }

    /**
     * Inclusive 0 to 1e9; unparseable text passes here as Float.MIN_VALUE, so this is paired with
     * isPositive.
     */
    protected static boolean isWithinLimit(String number) {
        float price = parseNumber(number);
        return price <= 1e9f & price >= 0;
    }

    private static float parseNumber(String number) {
        float numberValue;
        try {
            numberValue = Float.parseFloat(number);
        } catch (NumberFormatException e) {
            // Sign that there is inappropriate data
            numberValue = Float.MIN_VALUE;
        }
        return numberValue;
    }

    @Override
    public boolean isValid() {
        // Empty values are valid unless required; any non-empty value must be a positive number
        // within the limit, required or not.
        return super.isValid() &&
                (isEmpty() || (isPositive(this.value) && isWithinLimit(this.value)));
    }

    @Override
    public final boolean isEmpty() {
        return super.isEmpty() || TextUtils.isEmpty(this.value);
    }

    @Override
    public final void createContent() {
        super.createContent();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    }

    /**
     * Normalizes non-blank input through BigDecimal before committing; text BigDecimal cannot
     * parse is kept as typed and reported by the checks below.
     */
    @Override
    protected void commitText() {
        final String inputString = editText.getText().toString().trim();
        if (!inputString.equals(""))
            try {
                // E.g. "007.50" becomes "7.50" and "1e3" becomes "1E+3", which parseNumber still
                // reads as 1000.
                editText.setText(String.valueOf(new BigDecimal(inputString)));
            } catch (NumberFormatException e) {
                // Keep the text as typed; validation below reports it
            }
        super.commitText();

        // Toasts appear only for a non-empty value; the inner else belongs to the isPositive
        // check.
        if (getImportant() || !isEmpty())
            if (!isEmpty())
                if (!isPositive(this.value)) {
                    Toast.makeText(getContext(), R.string.numeric_not_integer,
                            Toast.LENGTH_LONG).show();
                } else if (!isWithinLimit(this.value)) {
                    Toast.makeText(getContext(), R.string.numeric_too_long,
                            Toast.LENGTH_LONG).show();
                }
    }

    @Override
    protected void setValueInternal(final String value) {
        // Zero counts as no value: "0" and "0.00" store null, while unparseable text is stored as
        // typed.
        if (!TextUtils.isEmpty(value) && parseNumber(value) != 0f) {
            super.setValueInternal(value);
        } else {
            super.setValueInternal(null);
        }
    }

}
