/*
 * Converts a city to and from the JSON of its toJson and fromJson methods, and decides which
 * cities and which strings count as valid.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.app.location.City;

public final class CityConverter extends BaseConverter<City>
{
  public static String serializeCity(City value)
  {
    // Unlike the other converters, the empty result here is "" and not null: a null city, a city
    // with no id, or a failing toJson all give "".
    String addr = "";
    if ((value != null) && (!TextUtils.isEmpty(value.id)))
    {
      try
      {
        addr = value.toJson().toString();
      }
      catch (JSONException e)
      {
      }
    }
    return addr;
  }

  public static City parseCity(String addr)
  {
    City result = null;
    if (!TextUtils.isEmpty(addr))
    {
      try
      {
        JSONObject typed = new JSONObject(addr);
        result = new City("");
        result.fromJson(typed);
      }
      catch (JSONException e)
      {
        // A fromJson failure discards the partly filled city.
        result = null;
      }
    }
    return result;
  }

  @Override
  public final String serialize(City value)
  {
    return serializeCity(value);
  }

  @Override
  public final City deserialize(String value)
  {
    return parseCity(value);
  }

  @Override
  public final boolean isValid(City value)
  {
    return isValidCity(value);
  }

  public final boolean isValidCity(City value)
  {
    return (super.isValid(value)) && (!TextUtils.isEmpty(value.id)) && (!TextUtils.isEmpty(value.name));
  }

  @Override
  public final boolean isValidSerialized(String serialized)
  {
    // The "" written for a missing city counts as valid here, even though the null city itself
    // fails isValid. Any other string must parse to a city with both an id and a name.
    return (super.isValidSerialized(serialized)) && ((serialized.equals("")) || (isValidCity(parseCity(serialized))));
  }
}
