/*
 * Lets the user pick several entries from a list of keys and parallel display values in a
 * multi-choice dialog. Clicking the field rebuilds a checked-state array from selectedEntries and
 * shows a new dialog. Pressing OK reads the list's checked positions into an ordered key-to-value
 * map and passes it to setSelected. Listeners receive the selection as a string serialized by a
 * key-value converter, and the displayed text joins the selected values.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.KeyValueListConverter;

public final class MultiChoiceField extends MultiSelectField<String, String> implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, View.OnClickListener {

    /**
     * Created lazily by getSelectedIndexesBinder.
     */
    protected Converter<HashMap<String, String>> indexBinder;


    /**
     * Built on the first click; its items and checked state are replaced before each show.
     */
    protected AlertDialog.Builder dialogBuilder;
    /**
     * Per-item checked flags, indexed like keyList and valueList; the dialog writes each toggle
     * into this array.
     */
    private boolean[] checkedItems;

    public MultiChoiceField(Context context) {
        super(context);
    }

    @Override
    protected final void notifyValueChanged(boolean programmatic) {
        // An empty selection is reported as null rather than as an empty serialized string.
        String indexes = isEmpty() ? null : getSelectedIndexesBinder().serialize(selectedEntries);
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged(getName(), indexes, programmatic);
        }
    }

    @Override
    public final void createContent() {
        super.createContent();
        setOnClickListener(this);
    }

    public final Converter<HashMap<String, String>> getSelectedIndexesBinder() {
        if (indexBinder == null) {
            indexBinder = new KeyValueListConverter();
        }
        return indexBinder;
    }

    @Override
    public final Converter<String> getValueBinder() {
        return null;
    }

    @Override
    protected final void onDataChanged() {
        // Joins the values with ", ", e.g. selected "A" and "B" show "A, B". While dependencies
        // are unresolved the field is disabled and its texts use the inactive color.
        Collection<String> values = getSelectedValues();

        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(builder.length() > 0 ? ", " : "").append(value);
        }
        valueView.setText(builder.toString());
        setEnabled(dependsResolved);
        labelView.setTextColor(ContextCompat.getColor(getContext(), dependsResolved ? android.R.color.black : R.color.text_inactive_color));
        valueView.setTextColor(ContextCompat.getColor(getContext(), dependsResolved ? R.color.accent : R.color.text_inactive_color));
        valueView.setHintTextColor(ContextCompat.getColor(getContext(), dependsResolved ? R.color.basic_gray : R.color.text_inactive_color));
        refreshView();
    }

    //
    // ------------Listener--------------
    //

    @Override
    public final void onCancel(DialogInterface dialog) {
        setShowInvalid(!isValid());
        refreshView();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A position can stay in the array with a false flag after it is unchecked, so each one is
        // tested before use. A LinkedHashMap keeps the chosen entries in list order.
        SparseBooleanArray checked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

        LinkedHashMap<String, String> selected = new LinkedHashMap<String, String>();
        for (int i = 0; i < checked.size(); i++) {
            int index = checked.keyAt(i);
            if (checked.get(index)) {
                selected.put(keyList.get(index), valueList.get(index));
            }
        }
        setSelected(selected);
        setShowInvalid(isValid() ? false : true);

    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item position, so it indexes the array built in the view click handler.
        checkedItems[which] = isChecked;
    }

    @Override
    public final void onClick(View v) {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(R.string.choose_options);
            dialogBuilder.setPositiveButton(android.R.string.ok, this);
        }

        // Assumes keyList and valueList have equal length, since the array is sized by valueList
        // but filled by walking keyList.
        checkedItems = new boolean[valueList.size()];
        int i = 0;
        for (String key : keyList) {
            checkedItems[i] = selectedEntries.containsKey(key);
            i += 1;
        }
        dialogBuilder.setMultiChoiceItems(valueList.toArray(new CharSequence[valueList.size()]), checkedItems, this);
        dialogBuilder.setOnCancelListener(this);
        dialogBuilder.create().show();
    }
}
