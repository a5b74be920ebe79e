/*
 * Single-line text field shown as a row with a hint text. Tapping the row opens a dialog with an
 * EditText, and OK or the keyboard's Done action writes the text into value through commitText.
 * Cancelling only re-checks validity. The dialog is built on first show and reused, and
 * updateStarVisibility turns the row red while an invalid state is shown.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.view.ViewUtils;

/**
 * Однострочное поле ввода текста.
 */
public class TextField extends StringField implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    protected EditText editText;
    protected View dialogView;
    protected AlertDialog dialog;
    protected TextView hintView;

    /**
     * Конструктор класса
     * @param context см {@link BaseField#BaseField(Context)}
     */
    public TextField(Context context) {
        super(context);
    }

    @Override
    protected final void updateStarVisibility() {
        super.updateStarVisibility();
        // also update text view colors
        if (hintView == null) {
            return;
        }
        // show is false only while the invalid state is displayed and the value is invalid.
        boolean show = !isInvalidShown() || isValid();
        int starColor = show ? R.color.basic_gray : R.color.basic_red;
        int textColor = show ? R.color.accent : R.color.basic_red;

        hintView.setHintTextColor(ContextCompat.getColor(getContext(), starColor));
        hintView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    @Override
    public void createContent() {
        hintView = new TextView(getContext());
        ViewUtils.setTextAppearance(hintView, getContext(), R.style.field_row_value_text);
        hintView.setHint(R.string.sf_default_value);
        hintView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.basic_gray));
        controlContainer.addView(hintView);

        setOnClickListener(this);
        initEditText();
    }

    @Override
    protected void onDataChanged() {
        hintView.setText(value);
        refreshView();
    }

    protected void showDialog() {
        if (dialog == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setPositiveButton(android.R.string.ok, this);
            b.setOnCancelListener(this);
            // dialogView comes from initEditText, so createContent must run before the first
            // showDialog.
            b.setView(dialogView);

            dialog = b.create();
        }

        // Each opening reloads the stored value and selects all of it, so edits left unconfirmed
        // in an earlier opening are discarded.
        editText.setText(value);
        editText.setHint(label);
        editText.setSelection(0, editText.length());
        dialog.setTitle(label);
        dialog.show();
    }

    protected void initEditText() {
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.field_text_val, null);
        editText = (EditText)dialogView.findViewById(R.id.et_str_value);
        editText.setOnFocusChangeListener(this);
        editText.setOnEditorActionListener(this);
    }

    protected void commitText() {
        setValue(editText.getText().toString());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel leaves value unchanged and only updates the invalid marking.
        setShowInvalid(!isValid());
        refreshView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        commitText();
    }

    @Override
    public void onClick(View v) {
        showDialog();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done commits and closes the dialog. Any other action returns false so the default
        // handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitText();
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Обрабатывает фокус нижнего поля ввода за счет окна - задает окну режим {@link WindowManager.LayoutParams#SOFT_INPUT_STATE_ALWAYS_VISIBLE}
     * @param v ввод
     * @param hasFocus has focus flag
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Keeps the soft keyboard open while the dialog's editor has focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
