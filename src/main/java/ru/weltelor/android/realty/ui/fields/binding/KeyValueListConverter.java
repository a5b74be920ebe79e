/*
 * Converts a string map to a JSON array of {"key":...,"value":...} objects and back, keeping entry
 * order on read. It also checks that all of a map's keys appear in another map.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeyValueListConverter extends BaseConverter<HashMap<String, String>>
{
  public static HashMap<String, String> parseKeyValues(String value)
  {
    // A LinkedHashMap keeps the array's order. A repeated key keeps its last value but its first
    // position, and a missing key or value reads as "". On any error, such as an element that is
    // not an object, the entries read before it are kept.
    HashMap<String, String> result = new LinkedHashMap<String, String>();
    if (!TextUtils.isEmpty(value))
    {
      try
      {
        JSONArray kvJson = new JSONArray(value);
        for (int i = 0; kvJson.length() > i; i++)
        {
          JSONObject jsonObject = kvJson.optJSONObject(i);
          result.put(jsonObject.optString("key"), jsonObject.optString("value"));
        }
      }
      catch (Exception ex)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("Can not parse \"");
        sb.append(value);
        sb.append("\"");
      }
    }
    return result;
  }

  private static String serializeKeyValues(HashMap<String, String> value)
  {
    String result = null;
    if (value == null)
      result = null;
    else
    {
      JSONArray kvJson = new JSONArray();
      try
      {
        for (String key : value.keySet())
        {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("key", key);
          jsonObject.put("value", value.get(key));
          kvJson.put(jsonObject);
        }
      }
      catch (Exception e)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("Can not parse \"");
        sb.append(value);
        sb.append("\"");
      }
      // An empty map gives an empty array and so null, like a null map does. A null value is
      // dropped by put, so {"a":null} is written as [{"key":"a"}] and read back with the value "".
      if (kvJson.length() != 0)
        result = kvJson.toString();
    }
    return result;
  }

  @Override
  public final String serialize(HashMap<String, String> value)
  {
    return serializeKeyValues(value);
  }

  @Override
  public final HashMap<String, String> deserialize(String value)
  {
    return parseKeyValues(value);
  }

  public final boolean containsAllKeys(HashMap<String, String> value, Map<String, String> data)
  {
    boolean result = false;
    // True only when both maps are non-null and every key of value is in data. An empty value map
    // passes, so {} checked against {"x":"1"} gives true.
    if (isValid(value) && data != null)
    {
      result = true;
      Iterator<String> iter = value.keySet().iterator();
      while (iter.hasNext())
      {
        if (!data.containsKey(iter.next()))
        {
          result = false;
          break;
        }
      }
    }
    return result;
  }
}
