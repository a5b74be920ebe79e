/*
 * Supplies the Converter that turns a field's typed value into its string form.
 */
package ru.weltelor.android.realty.ui.fields;

import ru.weltelor.android.realty.ui.fields.binding.Converter;

public interface ValueBinderOwner<T> {
    Converter<T> getValueBinder();
}
