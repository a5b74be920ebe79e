package ru.weltelor.android.utils.library.forms;

import java.util.HashMap;
import java.util.List;

/**
 * Связыватель формы с полями ввода.
 */
public abstract class FormBinder {

    /**
     * Поля формы.
     */
    protected HashMap<String, FormField> fields = new HashMap<>();
    protected long lastUpdate = 0;

    /**
     * Заполняет поля формы.
     *
     * @param object объект с данными формы.
     */
    public final void fillFields(FormDataObject object) {
        // A null object leaves the fields untouched instead of clearing them.
        if (object == null) return;
        for (String fieldName : fields.keySet()) {
            String value = object.getValue(fieldName);
            // Fields with no value in the object are cleared, so values from an earlier fill never
            // remain.
            if (value != null) fields.get(fieldName).setValue(value);
            else fields.get(fieldName).clear();
        }
    }

    /**
     * Возвращает имена полей для соответствующей формы.
     *
     * @return название полей формы.
     */
    public abstract List<String> getFieldNames();

    /**
     * Возвращает data object из данных на текущей форме.
     *
     * @return Объект данных формы.
     */
    public final FormDataObject toFormData() {
        FormDataObject result = new FormDataObject();
        for (String fieldName : fields.keySet()) {
            // A field whose text is null is left out of the result, because setValue drops null
            // values.
            result.setValue(fieldName, fields.get(fieldName).getValue());
        }
        return result;
    }

    /**
     * Удаляет все поля формы.
     */
    public final void clearFields() {
        fields.clear();
    }

    /**
     * Собирает данные формы по именам полей из {@link #getFieldNames()}.
     *
     * @return Данные формы.
     */
    public final FormDataObject toNamedFormData() {
        final FormDataObject result = new FormDataObject();
        // Every name from getFieldNames must be bound in fields; a missing name causes a
        // NullPointerException here.
        for (String fieldName : getFieldNames()) {
            result.setValue(fieldName, fields.get(fieldName).getValue());
        }
        return result;
    }
}
