/*
 * Contract for field binding: turn a value into a string and back, and check either form for
 * validity.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public abstract interface Converter<T>
{
  public abstract String serialize(T value);

  public abstract T deserialize(String serialized);

  public abstract boolean isValid(T value);

  public abstract boolean isValidSerialized(String serialized);
}
