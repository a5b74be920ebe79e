/*
 * Converts a map from photo path to photo link into a JSON array of
 * {"path":...,"photo_info":{...}} entries and back. It can also reduce such text to a list of
 * photo keys. A path may map to null, meaning there is no photo info; such a map serializes and
 * parses but is not valid.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.PhotoLink;

public final class PhotoMapConverter extends BaseConverter<Map<String, PhotoLink>>
{
  /**
   * Writes only the keys of the parsed photos, as [{"key":...}]. An entry with a null PhotoLink
   * is skipped.
   */
  public static String serializeKeys(String photosJson)
  {
    // The order follows the stored array, and text that does not parse gives "[]".
    Map map = parseMap(photosJson);
    JSONArray json = new JSONArray();
    try
    {
      Iterator iter = map.values().iterator();
      while (iter.hasNext())
      {
        PhotoLink photoLink = (PhotoLink)iter.next();
        if (photoLink == null)
          continue;
        JSONObject jsonPhoto = new JSONObject();
        jsonPhoto.put("key", photoLink.key);
        json.put(jsonPhoto);
      }
    }
    catch (JSONException ex)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Can not parse \"");
      sb.append(photosJson);
      sb.append("\"");
    }
    return json.toString();
  }

  public static String serializeMap(Map<String, PhotoLink> data)
  {
    JSONArray json = new JSONArray();
    String result = null;
    // A null map gives "[]" and never null, so this output is always a JSON array.
    if (data == null)
      result = json.toString();
    else
    {
      Iterator iter = data.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry)iter.next();
        json.put(buildEntry((String)entry.getKey(), (PhotoLink)entry.getValue()));
      }
      result = json.toString();
    }
    return result;
  }

  private static JSONObject buildEntry(String path, PhotoLink value)
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("path", path);
      // put with null removes the key, so a null link yields {"path":p}, which parseMap reads back
      // as a null link.
      json.put("photo_info", value == null ? null : value.toJson());
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return json;
  }

  private boolean isValidMap(Map<String, PhotoLink> value)
  {
    boolean result = false;
    // Valid means a non-null map with no null link; an empty map is valid.
    if (super.isValid(value))
    {
      result = true;
      Iterator iter = value.values().iterator();
      while (iter.hasNext())
      {
        PhotoLink link = (PhotoLink)iter.next();
        if (link == null)
        {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  private static Map<String, PhotoLink> parseMap(String photosJson)
  {
    Map result = new LinkedHashMap();
    if (!TextUtils.isEmpty(photosJson))
    {
      try
      {
        JSONArray json = new JSONArray(photosJson);
        // Entries are read until the first failure. The failing entry is not added, because put
        // comes last, but earlier entries are kept.
        for (int i = 0; i < json.length(); i++)
        {
          JSONObject jsonEntry = json.getJSONObject(i);
          String path = jsonEntry.getString("path");
          PhotoLink photoInfo = null;
          // A missing or JSON-null photo_info gives a null link. A present one must hold key, url
          // and url_preview, or reading stops at this entry.
          if (jsonEntry.has("photo_info"))
          {
            boolean isNull = jsonEntry.isNull("photo_info");
            if (!isNull)
            {
              photoInfo = new PhotoLink();
              JSONObject jsonPhotoInfo = jsonEntry.getJSONObject("photo_info");
              photoInfo.key = jsonPhotoInfo.getString("key");
              photoInfo.url = jsonPhotoInfo.getString("url");
              photoInfo.urlPreview = jsonPhotoInfo.getString("url_preview");
            }
          }
          // A repeated path keeps its first position but takes the last link.
          result.put(path, photoInfo);
        }
      }
      catch (JSONException ex)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("Can not parse \"");
        sb.append(photosJson);
        sb.append("\"");
      }
    }
    return result;
  }

  @Override
  public final String serialize(Map<String, PhotoLink> value)
  {
    return serializeMap(value);
  }

  @Override
  public final Map<String, PhotoLink> deserialize(String value)
  {
    return parseMap(value);
  }

  @Override
  public final boolean isValid(Map<String, PhotoLink> value)
  {
    return isValidMap(value);
  }

  @Override
  public final boolean isValidSerialized(String serialized)
  {
    // "" and unparsable text give an empty map and pass. [{"path":"a"}] gives a map with a null
    // link for "a" and fails.
    return (super.isValidSerialized(serialized)) && (isValidMap(parseMap(serialized)));
  }
}
