/*
 * Base for converters whose stored string carries a type next to a value; the delegate handles the
 * inner value.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public abstract class DelegatingConverter<T> implements Converter<T> {
    protected Converter<T> delegate;

    public DelegatingConverter(Converter<T> delegate) {
        this.delegate = delegate;
    }

    public abstract String extractType(String obj);

    public abstract String extractValue(String obj);
}
