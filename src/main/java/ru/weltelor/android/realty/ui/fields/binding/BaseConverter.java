/*
 * Default validity for converters: a value is valid when non-null, and a serialized string is
 * valid when non-null.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public abstract class BaseConverter<T> implements Converter<T>
{
  @Override
  public boolean isValid(T value)
  {
    return value != null;
  }

  @Override
  public boolean isValidSerialized(String serialized)
  {
    return serialized != null;
  }
}
