/*
 * Single-line text field for an e-mail address. It keeps TextField's dialog editing, sets an
 * e-mail keyboard and an "e-mail" hint, and checks the platform e-mail pattern both in isValid and
 * after each commit, where a malformed address produces a long toast.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Toast;

import ru.weltelor.android.realty.r74.R;

/**
 * Поле ввода адреса электронной почты
 */
public final class EmailField extends TextField {
    /**
     * Конструктор класса.
     * @param context см {@link BaseField#BaseField(Context)}
     */
    public EmailField(Context context) {
        super(context);
    }

    private static boolean isValidEmail(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public boolean isValid() {
        return super.isValid() && (isEmpty() || isValidEmail(value));
    }

    @Override
    public void createContent() {
        super.createContent();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint("e-mail");
    }

    /**
     * Сохраняет введённое значение и сообщает о неверном формате адреса.
     */
    @Override
    public void commitText() {
        super.commitText();

        // Warns only about a non-empty value that fails the pattern. The value is already stored
        // by super.commitText, so the toast informs the user but does not block the change.
        if ((getImportant() || !isEmpty()) && !isEmpty() && !isValidEmail(value)) {
            Toast.makeText(getContext(), R.string.email_incorrect_format, Toast.LENGTH_LONG).show();
        }
    }
}
