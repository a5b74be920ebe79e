package ru.weltelor.android.utils.library.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Контейнер данных форм.
 * <p/>
 * В основном класс служит для хранения, передачи и сохранения значений, введенных в форму.
 */
public class FormDataObject implements Parcelable {

    protected String formId; // id формы
    /**
     * Starts empty, so an object that has never been filled still answers lookups with null rather
     * than failing.
     */
    protected Map<String, String> values = new HashMap<>(0); // значения полей формы

    /**
     * Конструктор.
     */
    public FormDataObject() {
    }

    /**
     * Конструктор (экземпляр класа, полученный в процессе парсинг объекта Parcel).
     *
     * @param source Parcel, содержащий сохраненную информацию.
     */
    private FormDataObject(Parcel source) {
        // The read order must match writeToParcel exactly: formId, then the entry count, then
        // alternating key and value strings.
        formId = source.readString();
        int len = source.readInt();
        // The map is sized from the stored count, so the loop reads exactly the number of pairs
        // that were written.
        values = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            values.put(source.readString(), source.readString());
        }
    }

    /**
     * Геттер id формы.
     *
     * @return Id формы.
     */
    public final String getFormId() {
        return formId;
    }

    /**
     * Сеттер id формы.
     *
     * @param formId Id формы.
     */
    public final void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Добавляет значение в коллекцию.
     *
     * @param key   Уникальный ключ.
     * @param value Значение.
     */
    public final void setValue(String key, String value) {
        // A null value removes the key, so the map never holds null values and hasValue stays
        // consistent with getValue.
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    /**
     * Сеттер данных формы.
     *
     * @param values Данные формы.
     */
    public final void setValues(Map<String, String> values) {
        // The given map is kept as is, not copied, so later changes made by the caller are visible
        // here.
        this.values = values;
    }

    /**
     * Геттер значения по ключу.
     *
     * @param key Ключ.
     * @return Значение.
     */
    public final String getValue(String key) {
        return values.get(key);
    }

    /**
     * Геттер коллекции значений.
     *
     * @return Коллекция значений.
     */
    public final Map<String, String> getValues() {
        // Returns the live map, so changes made through it affect this object directly.
        return values;
    }

    /**
     * Удаляет значение из коллекции.
     *
     * @param key Ключ.
     */
    public final void removeValue(String key) {
        values.remove(key);
    }

    /**
     * Проверяет, есть ли значение в колекции объекта.
     *
     * @param key Ключ.
     * @return <code>true</code>, если значение есть.
     */
    public final boolean hasValue(String key) {
        return values.containsKey(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(formId);
        // The count goes before the entries, so the reader knows how many key and value pairs
        // follow.
        dest.writeInt(values.size());
        for (Map.Entry<String, String> e : values.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Parcelable.Creator<FormDataObject> CREATOR = new Parcelable.Creator<FormDataObject>() {
        @Override
        public final FormDataObject createFromParcel(Parcel source) {
            return new FormDataObject(source);
        }

        @Override
        public final FormDataObject[] newArray(int size) {
            return new FormDataObject[size];
        }
    };
}
