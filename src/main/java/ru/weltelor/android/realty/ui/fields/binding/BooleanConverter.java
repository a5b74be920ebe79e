/*
 * Maps booleans to strings for binding: true is stored as "1", while false and null both become
 * null.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public final class BooleanConverter extends BaseConverter<Boolean>
{
  @Override
  public final String serialize(Boolean value)
  {
    String result = null;
    if ((value != null) && (value.booleanValue()))
      result = "1";
    return result;
  }

  @Override
  public final Boolean deserialize(String value)
  {
    // Case matters: "TRUE" or "yes" read as false, and so does null.
    return Boolean.valueOf((value != null) && ((value.equals("1")) || (value.equals("true"))));
  }

  @Override
  public final boolean isValid(Boolean value)
  {
    return true;
  }

  @Override
  public final boolean isValidSerialized(String serialized)
  {
    return true;
  }
}
