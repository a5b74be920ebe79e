/*
 * Callbacks a form sends when flags or fields change, or when it is reset.
 */
package ru.weltelor.android.realty.model.form;

public interface FormListener {
    void onFlagChanged(String key, boolean value);
    void onFlagSet(String key, boolean value);
    void onFieldChanged(String key, int value, boolean flag);
    void onReset();
}
