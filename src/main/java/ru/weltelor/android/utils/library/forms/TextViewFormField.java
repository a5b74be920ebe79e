package ru.weltelor.android.utils.library.forms;

import android.widget.TextView;

/**
 * Реализация {@link FormField} для {@link android.widget.TextView}.
 */
public final class TextViewFormField implements FormField {

    protected TextView view; /* Поле ввода */

    /**
     * Конструктор.
     *
     * @param view Поле ввода.
     */
    public TextViewFormField(TextView view) {
        this.view = view;
    }

    @Override
    public final String getValue() {
        // The text is trimmed, so whitespace typed around the input never reaches the form data.
        return view.getText().toString().trim();
    }

    @Override
    public final void setValue(String value) {
        view.setText(value);
    }

    @Override
    public final void clear() {
        view.setText("");
    }
}
