/*
 * Edits a pair of min and max bounds through a dialog and shows them as one line of text. Clicking
 * the field opens a dialog whose two text inputs are filled from the current value map under the
 * keys "min" and "max". Pressing OK or the keyboard Done action runs submit, which reads the
 * inputs back, stores a new map and checks validity. Cancelling keeps the value and only refreshes
 * the invalid mark. createContent must run first, because its call to inflateLayout creates the
 * layout and inputs that the dialog reuses.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.MinMaxConverter;

/**
 * Минимально-максимальное значение
 */
public class MinMaxField2 extends RangeTextField<String> implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Inflated dialog content holding both inputs; it is created once and handed to the dialog
     * when the dialog is first built.
     */
    protected View layout;

    protected EditText minField;
    protected EditText maxField;

    /**
     * Created lazily by getValueBinder and kept for later calls.
     */
    protected Converter<Map<String, String>> mapBinder;

    /**
     * Built on the first showDialog call and reused afterwards, so the same inputs keep their
     * listeners.
     */
    protected AlertDialog dialog;

    public MinMaxField2(Context context) {
        super(context);
    }

    /**
     * Null, empty and whitespace-only text all count as blank.
     */
    protected static boolean isBlank(String value) {
        return value == null || value.trim().equals("");
    }

    @Override
    public boolean isValid() {
        // Valid when not required and both ends are blank, when exactly one end is set, or when
        // both are set and max is not below min. Numbers are compared by value; other text falls
        // back to string order. Equal min and max count as valid.
        return !getImportant() && isKeyBlank("min") && isKeyBlank("max")
                || isKeyBlank("min") && !isKeyBlank("max")
                || isKeyBlank("max") && !isKeyBlank("min")
                || !isKeyBlank("min") && !isKeyBlank("max") && compareBounds(value.get("min"), value.get("max")) >= 0;
    }

    /**
     * Returns zero or a positive result when max is at or above min. Both ends are trimmed before
     * parsing; if either fails to parse, the untrimmed strings are compared instead. Example: min
     * "9" and max "10" give Double.compare(10, 9) = 1, which is valid, while as strings "10" sorts
     * before "9".
     */
    private static int compareBounds(String min, String max) {
        try {
            return Double.compare(Double.parseDouble(max.trim()), Double.parseDouble(min.trim()));
        } catch (NumberFormatException e) {
            return max.compareTo(min);
        }
    }

    protected final boolean isKeyBlank(String key) {
        return isBlank(value.get(key));
    }

    @Override
    public void createContent() {
        super.createContent();
        setOnClickListener(this);
        inflateLayout();
    }

    @Override
    public Converter<Map<String, String>> getValueBinder() {
        if (mapBinder == null) {
            mapBinder = new MinMaxConverter();
        }
        return mapBinder;
    }

    /**
     * When both ends are equal the plain value is shown, e.g. min "5" and max "5" show "5".
     * Otherwise one of three formatted strings is picked by which ends are set, and the text is
     * empty when neither is set.
     */
    @Override
    protected void onDataChanged() {
        Resources res = getResources();
        String minValue = value.get("min");
        String maxValue = value.get("max");
        boolean hasMin = !TextUtils.isEmpty(minValue);
        boolean hasMax = !TextUtils.isEmpty(maxValue);

        String viewText = "";
        boolean identity = hasMin && hasMax && minValue.equals(maxValue);

        if (!identity) {
            if (hasMin && hasMax) {
                viewText = res.getString(R.string.sf_min_max, minValue, maxValue);
            } else if (hasMin) {
                viewText = res.getString(R.string.sf_from_min, minValue);
            } else if (hasMax) {
                viewText = res.getString(R.string.sf_to_max, maxValue);
            }
        } else {
            viewText = minValue;
        }
        valueView.setText(viewText);
        refreshView();
    }

    /**
     * Empty inputs are stored as null, so isValid treats them as missing. The new value is kept
     * even when it is invalid; the field is then marked invalid and a long toast is shown.
     */
    protected void submit() {
        String viewMin = minField.getText().toString();
        String viewMax = maxField.getText().toString();

        Map<String, String> arr = new HashMap<String, String>();
        arr.put("min", viewMin.length() > 0 ? viewMin : null);
        arr.put("max", viewMax.length() > 0 ? viewMax : null);
        setValue(arr);

        boolean valid = isValid();
        setShowInvalid(!valid);

        if (!valid) {
            Toast.makeText(getContext(), R.string.minmax_field_incorrect_format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Existing bounds are written into the inputs and fully selected, so typing replaces them; a
     * missing bound clears its input.
     */
    protected void showDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnCancelListener(this);
            builder.setView(layout);
            dialog = builder.create();
        }

        if (value.get("min") != null) {
            minField.setText(value.get("min"));
            minField.setSelection(0, value.get("min").length());
        } else {
            minField.setText("");
        }

        if (value.get("max") != null) {
            maxField.setText(value.get("max"));
            maxField.setSelection(0, value.get("max").length());
        } else {
            maxField.setText("");
        }

        dialog.setTitle(label);
        dialog.show();
    }

    /**
     * Inflated with no parent because the dialog attaches the view later. Both inputs share this
     * field's focus and editor-action listeners.
     */
    protected void inflateLayout() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.field_minmax_val, null);
        minField = (EditText) layout.findViewById(R.id.et_min_value);
        // Plain text input, so any characters may be entered; non-numeric bounds are ordered as strings.
        minField.setInputType(InputType.TYPE_CLASS_TEXT);
        minField.setOnFocusChangeListener(this);
        minField.setOnEditorActionListener(this);

        maxField = (EditText) layout.findViewById(R.id.et_max_value);
        maxField.setInputType(InputType.TYPE_CLASS_TEXT);
        maxField.setOnFocusChangeListener(this);
        maxField.setOnEditorActionListener(this);
    }

    /**
     * Leaves the value unchanged and only updates the invalid mark.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        setShowInvalid(!isValid());
        refreshView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        submit();
    }

    @Override
    public void onClick(View v) {
        showDialog();
    }

    /**
     * Done on the keyboard acts like OK: it submits, closes the dialog and consumes the event. The
     * inputs are only shown inside the dialog, so showDialog has already built it.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Forces the soft keyboard to stay visible while an input in the dialog has focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
