/*
 * Multi-line variant of TextField that edits its value inline rather than in a dialog. It inflates
 * its own layout with the edit text in place and commits the text when the editor loses focus or
 * the configuration changes. After each value update, it restores the cursor.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.KeyboardUtils;

/**
 * Многострочное поле ввода текста.
 */
public final class TextAreaField extends TextField {
    /**
     * Wraps an optional caller listener, so focus loss still hides the keyboard and commits the
     * text, after the wrapped listener has run.
     */
    private final class FocusListener implements OnFocusChangeListener {
        private OnFocusChangeListener delegate;

        public FocusListener() {
        }

        public FocusListener(OnFocusChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (delegate != null) {
                delegate.onFocusChange(v, hasFocus);
            }

            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), v);
                commitText();
            }
        }
    }

    /**
     * Конструктор класса
     * @param context см {@link BaseField#BaseField(Context)}
     */
    public TextAreaField(Context context) {
        super(context);
    }

    @Override
    protected final void inflateFieldLayout(int layout) {
        // Replaces the base layout, and editText comes from this inflated view instead of a
        // dialog.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.field_text_area, this, true);
        editText = ((EditText) rootView.findViewById(R.id.et_str_value));
    }

    @Override
    public void createContent() {
        // Skips the base createContent, so no dialog or row click is set up. A listener already
        // installed through setOnFocusChangeListener is kept.
        if (editText.getOnFocusChangeListener() == null) {
            editText.setOnFocusChangeListener(new FocusListener());
        }
    }

    @Override
    protected void onDataChanged() {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();

        editText.setText(value);

        // keep the cursor position
        int newLength = editText.length();
        // Example: a selection 3..5 survives new text of length 10, but with new text of 4
        // characters the cursor moves to the end.
        if (selectionStart < newLength && selectionEnd < newLength) {
            editText.setSelection(selectionStart, selectionEnd);
        } else {
            editText.setSelection(newLength);
        }

        refreshView();
    }

    /**
     * Отлавливает смену конфигурации приложения, чтобы сохранить вводимый текст после переворота экрана при вводе.
     * @param newConfig см {@link BaseField#onConfigurationChanged(Configuration)}
     */
    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Commits the typed text so it survives the configuration change.
        commitText();
    }

    /**
     * Задает обработчик смены фокуса для нижнего {@link EditText}.
     * @param listener обработчик смены фокуса
     */
    @Override
    public final void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // The listener is attached to the inner editText, wrapped so commit on focus loss still
        // happens.
        editText.setOnFocusChangeListener(new FocusListener(listener));
    }
}
