/*
 * Single-choice field whose value is a key from keyList, with valueList holding the text shown at
 * the same index. Tapping the field opens a single-choice dialog. A click stores the key through
 * setSelected, which refreshes the shown text and reports the key to the listener, while
 * cancelling only re-checks validity.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.StringConverter;

/**
 * Класс поля ввода с единственным выбором ключа из списка
 */
public final class SelectField extends SingleSelectField<String, String> implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Built on the first tap and dropped in every onDataChanged, so the next tap rebuilds it from
     * the current valueList.
     */
    protected ArrayAdapter<String> choicesAdapter;

    protected Converter<String> selectedBinder;

    public SelectField(Context context) {
        super(context);
    }

    /**
     * Нотификация об изменении выбранного значения
     *
     * @param immediate флаг немедленного изменения
     */
    @Override
    protected void notifyValueChanged(boolean immediate) {
        if (valueChangedListener != null) {
            // Listeners receive the selected key, or an empty string when nothing valid is
            // selected.
            valueChangedListener.onValueChanged(getName(), selectedKey, immediate);
        }
    }


    @Override
    public boolean isValid() {
        // A non-important field is always valid. An important one needs at least one choice and a
        // non-empty selected key.
        return !getImportant() || (values.size() > 0 && !TextUtils.isEmpty(selectedKey));
    }

    @Override
    public void createContent() {
        super.createContent();
        setOnClickListener(this);
    }

    public Converter<String> getSelectedBinder() {
        if (selectedBinder == null) {
            selectedBinder = new StringConverter();
        }
        return selectedBinder;
    }

    @Override
    public Converter<String> getValueBinder() {
        return getSelectedBinder();
    }

    @Override
    protected void onDataChanged() {
        choicesAdapter = null;

        // A key missing from keyList, or one whose text equals neutralValue, shows empty text.
        // Example: with keys [a, b], texts [Any, Flat] and neutralValue Any, selecting a shows
        // nothing.
        int index = keyList.indexOf(selectedKey);
        String valueText = "";
        if (index >= 0) {
            valueText = valueList.get(index);
            if (valueText.equals(neutralValue)) {
                valueText = "";
            }
        }
        valueView.setText(valueText);
        // With no choices, the value view is disabled.
        valueView.setEnabled(isEnabled() && valueList.size() > 0);
        refreshView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setShowInvalid(!isValid());
        refreshView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index, valid for keyList because the adapter is built from valueList
        // with the same order.
        setSelected(keyList.get(which));
        setShowInvalid(!isValid());
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (choicesAdapter == null) {
            choicesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, valueList);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(label);
        // A selectedKey not in keyList gives -1, opening the dialog with no row checked.
        b.setSingleChoiceItems(choicesAdapter, keyList.indexOf(selectedKey), this);
        b.setOnCancelListener(this);
        b.create().show();
    }

    @Override
    public void setSelected(String key) {
        // The key must be non-empty and present in values, otherwise the selection becomes an
        // empty string.
        if (!TextUtils.isEmpty(key) && values.containsKey(key)) {
            this.selectedKey = key;
        } else {
            // здесь сливаются ситуации "передан null" и "передан несуществующий ключ"
            this.selectedKey = "";
        }

        // The shown text is updated before listeners are notified.
        onDataChanged();
        notifyValueChanged(false);
    }
}
