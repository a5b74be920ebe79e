/*
 * Base field that stores a plain String and lazily creates a StringConverter as its binder.
 * createContent and onDataChanged are empty here, so it builds no views and shows nothing until a
 * subclass adds them.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;

import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.StringConverter;

/**
 * Класс поля ввода любого текста.
 */
public class StringField extends BaseField<String> {
    protected Converter<String> valueBinder;

    /**
     * Конструктор класса
     * @param context см {@link BaseField#BaseField(Context)}
     */
    public StringField(Context context) {
        super(context);
    }

    @Override
    protected void createContent() {
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public Converter<String> getValueBinder() {
        // Created on first request and reused afterwards.
        if (valueBinder == null) {
            valueBinder = new StringConverter();
        }
        return valueBinder;
    }
}
