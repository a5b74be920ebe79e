/*
 * Passes strings through unchanged in both directions; validity is only the base non-null check.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public final class StringConverter extends BaseConverter<String>
{
  @Override
  public final String serialize(String value)
  {
    return value;
  }

  @Override
  public final String deserialize(String serialized)
  {
    return serialized;
  }
}
