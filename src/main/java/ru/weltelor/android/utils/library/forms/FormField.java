package ru.weltelor.android.utils.library.forms;

/**
 * Интерфейс поля для обертывания полей ввода на форме.
 */
public interface FormField {

    /**
     * Геттер значения.
     *
     * @return Значение.
     */
    String getValue();

    /**
     * Сеттер значения.
     *
     * @param value Значение.
     */
    void setValue(String value);

    /**
     * Очищает значение.
     */
    void clear();
}
