/*
 * Converts a list of phone items to a JSON array of objects with Code, Number and Extra strings
 * and back, so the phones can be stored as one field.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.PhoneItem;

public final class PhoneListConverter extends BaseConverter<ArrayList<PhoneItem>>
{
  /**
   * Code and Number are required. A missing one stops parsing, and earlier phones are
   * kept. A missing Extra is read as null.
   */
  private static ArrayList<PhoneItem> parsePhones(String value)
  {
    // Never null: empty or unparsable text gives an empty list. getString turns a numeric Code
    // such as 495 into "495".
    ArrayList<PhoneItem> result = new ArrayList<PhoneItem>();
    if (!TextUtils.isEmpty(value))
    {
      try
      {
        JSONArray phonesJson = new JSONArray(value);
        for (int i = 0; phonesJson.length() > i; i++)
        {
          JSONObject jo = phonesJson.getJSONObject(i);
          PhoneItem item = new PhoneItem();
          item.setCode(jo.getString("Code"));
          item.setNumber(jo.getString("Number"));
          // isNull is true both for a missing key and for JSON null, so either case leaves Extra
          // null.
          item.setExtra(jo.isNull("Extra") ? null : jo.getString("Extra"));
          result.add(item);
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

  private static String serializePhones(ArrayList<PhoneItem> value)
  {
    String result = null;
    // Null and empty lists both give null. If a put throws, the phones already added are still
    // written.
    if (value != null)
    {
      JSONArray phonesJson = new JSONArray();
      try
      {
        Iterator<PhoneItem> iter = value.iterator();
        while (iter.hasNext())
        {
          PhoneItem item = iter.next();
          JSONObject phoneJson = new JSONObject();
          // A null field is dropped from the object by put; a dropped Extra is read back as null.
          phoneJson.put("Code", item.code);
          // Code and Number are required on read, so a phone written with a null Code or Number
          // ends parsing at that phone.
          phoneJson.put("Number", item.number);
          phoneJson.put("Extra", item.extra);
          phonesJson.put(phoneJson);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      if (phonesJson.length() != 0)
        result = phonesJson.toString();
    }
    return result;
  }

  @Override
  public final String serialize(ArrayList<PhoneItem> value)
  {
    return serializePhones(value);
  }

  @Override
  public final ArrayList<PhoneItem> deserialize(String value)
  {
    return parsePhones(value);
  }
}
