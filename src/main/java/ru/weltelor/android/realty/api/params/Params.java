package ru.weltelor.android.realty.api.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.ui.fields.binding.BoundingBoxConverter;
import ru.weltelor.android.utils.library.storage.JsonSerializable;
import ru.weltelor.android.utils.library.forms.FormDataObject;

/**
 * Key-value pairs.
 */
public class Params implements Parcelable, JsonSerializable {
  /**
   * List of key-value pairs.
   */
  public List<Pair<String, String>> pairs;

  /**
   * Constructor, that creates a instance with empty pair list.
   */
  public Params() {
    pairs = new ArrayList<>();
  }

  /**
   * Constructor from a root object.
   *
   * @param obj root JSONObject.
   */
  public Params(JSONObject obj) {
    // Only JSON string values that start with "[" or contain a quoted "min" or "max" are expanded;
    // all other values are kept as they are.
    fillFromJson(obj);
  }

  /**
   * Constructor from a list of key-value pairs.
   *
   * @param pairs list of key-value pairs.
   */
  public Params(List<Pair<String, String>> pairs) {
    // Copies the list, so later changes to the argument do not affect this object.
    this.pairs = new ArrayList<>(pairs);
  }

  /**
   * Constructor from a form.
   *
   * @param form form.
   */
  public Params(FormDataObject form) {
    fillFromForm(form);
  }

  /**
   * Fills list with values from a form.
   *
   * @param form    form.
   */
  private void fillFromForm(FormDataObject form) {
    pairs = new ArrayList<>();

    // When "uploader_sorting" is present the city code goes under "Address"; otherwise it goes
    // under "Address[]" and is skipped if "Addresses" exists.
    boolean use_sorting = form.getValues().containsKey("uploader_sorting");

    for (Map.Entry<String, String> pair : form.getValues().entrySet()) {
      // Null form values are dropped and produce no pair.
      if (pair.getValue() == null) {
        continue;
      }

      // The order of checks matters: a value starting with "[" is treated as an array even if it
      // also contains "min" or "max".
      if (pair.getValue().startsWith("[")) {
        addJsonArray(pair.getKey(), pair.getValue());
      } else if (pair.getKey().equals("Address")) {
        addJsonField(pair.getKey(), pair.getValue(), "id");
      } else if (pair.getKey().equals("CityCode")) {
        // The city code is only a fallback, used when the form has no address of its own.
        if (!form.getValues().containsKey(use_sorting ? "Address" : "Addresses")) {
          addJsonField(use_sorting ? "Address" : "Address[]", pair.getValue(), "id");
        }
      } else if (pair.getValue().contains("\"min\"") || pair.getValue().contains("\"max\"")) {
        addRange(pair.getKey(), pair.getValue());
      } else if (pair.getKey().equals("MapArea")) {
        // Skip the bounding box if it isn't relevant.
        String nearby = form.getValue("Nearby");
        // With Nearby set to "1" the map area is left out entirely.
        if (!TextUtils.isEmpty(nearby) && nearby.equals("1")) {
          continue;
        }

        BoundingBoxConverter converter = new BoundingBoxConverter();
        setBoundingBox(converter.parseBox(pair.getValue()));
      } else {
        pairs.add(new Pair<>(pair.getKey(), pair.getValue()));
      }
    }
  }

  /**
   * Fills list with values from a root object.
   *
   * @param root root object.
   */
  private void fillFromJson(JSONObject root) {
    pairs = new ArrayList<>();

    Iterator<String> iterator = root.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      String value = root.optString(key);

      if (value.startsWith("[")) {
        addJsonArray(key, value);
      } else if (value.contains("\"min\"") || value.contains("\"max\"")) {
        addRange(key, value);
      } else {
        pairs.add(new Pair<>(key, value));
      }
    }
  }

  /**
   * Add key-value with min and max values to a list deserializing them from a string.
   *
   * @param key   key.
   * @param value Serialized value object with "min" and "max" fields in it.
   */
  private void addRange(String key, String value) {
    // Example: key "Price" with {"min":"10"} gives the single pair Price_min=10; an empty bound
    // adds nothing.
    try {
      JSONObject object = new JSONObject(value);
      String min = object.optString("min");
      String max = object.optString("max");

      if (!TextUtils.isEmpty(min)) {
        pairs.add(new Pair<>(String.format("%s_min", key), min));
      }

      if (!TextUtils.isEmpty(max)) {
        pairs.add(new Pair<>(String.format("%s_max", key), max));
      }
    } catch (JSONException e) {
      // Input that is not valid JSON adds no pairs, and the failure is only logged.
      e.printStackTrace();
    }
  }

  private void addDouble(String key, double dbl) {
    pairs.add(new Pair<>(key, String.valueOf(dbl)));
  }

  /**
   * Add a string value to a pair list.
   *
   * @param key   key.
   * @param value Value.
   */
  public final void addString(String key, String value) {
    pairs.add(new Pair<>(key, value));
  }

  /**
   * Add a integer value to a pair list.
   *
   * @param key   Key.
   * @param value Value.
   */
  public final void addInt(String key, int value) {
    pairs.add(new Pair<>(key, String.valueOf(value)));
  }

  /**
   * Add a long value to a pair list.
   *
   * @param key   key.
   * @param value value.
   */
  public final void addLong(String key, long value) {
    pairs.add(new Pair<>(key, String.valueOf(value)));
  }

  /**
   * Add a list of values with a key to a pair list.
   *
   * @param key    key.
   * @param values values.
   */
  public final void addList(String key, List values) {
    try {
      // Any exception from building the pairs is swallowed, and the list may stay unchanged.
      pairs.addAll(ApiUtils.buildArrayPairs(key, values));
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Add a {@link BoundingBoxE6} so it's serialized as multiple double values.
   *
   * @param bb {@link BoundingBoxE6}.
   */
  public final void setBoundingBox(BoundingBoxE6 bb) {
    // Old map pairs are removed first so that a box is never stored twice.
    extractBoundingBox();

    // E6 values are micro-degrees; for example 37617000 / 1e6 gives 37.617.
    addDouble("MapXMax", bb.getLonEastE6() / 1e6);
    addDouble("MapXMin", bb.getLonWestE6() / 1e6);
    addDouble("MapYMax", bb.getLatNorthE6() / 1e6);
    addDouble("MapYMin", bb.getLatSouthE6() / 1e6);
  }

  /**
   * Extract a {@link BoundingBoxE6} out of the pair list. Removes values.
   */
  public final BoundingBoxE6 extractBoundingBox() {
    // Double.MIN_VALUE marks a bound that was not found; a real coordinate of exactly that value
    // cannot be told apart from a missing one.
    double maxLon = Double.MIN_VALUE;
    double minLon = Double.MIN_VALUE;
    double maxLat = Double.MIN_VALUE;
    double minLat = Double.MIN_VALUE;

    int i;
    for (i = 0; i < pairs.size(); i++) {
      // Every key starting with "Map" is removed, and any key not named here counts as the
      // southern latitude. A non-numeric value throws NumberFormatException.
      if (pairs.get(i).first.startsWith("Map")) {
        // Decrementing i after the removal keeps the loop from skipping the next element.
        Pair<String, String> pair = pairs.remove(i--);

        double value = Double.valueOf(pair.second);

        switch (pair.first) {
          case "MapXMax":
            maxLon = value;
            break;
          case "MapXMin":
            minLon = value;
            break;
          case "MapYMax":
            maxLat = value;
            break;
          default:
            minLat = value;
            break;
        }
      }
    }

    BoundingBoxE6 result = null;

    // The box is returned only if all four bounds were found; otherwise the result is null, but
    // the map pairs are removed anyway.
    if (maxLat != Double.MIN_VALUE && maxLon != Double.MIN_VALUE &&
        minLat != Double.MIN_VALUE && minLon != Double.MIN_VALUE) {
      result = new BoundingBoxE6(maxLat, maxLon, minLat, minLon);
    }

    return result;
  }

  /**
   * Detect if the pair list contains a pair with such a key.
   *
   * @param key key.
   * @return true if contains.
   */
  public final boolean containsKey(String key) {
    boolean result = false;

    for (Pair<String, String> pair : pairs) {
      if (pair.first.equals(key)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Adds all elements from the source list to the current list.
   *
   * @param params source list.
   * @return Return true if succeeded.
   */
  public final boolean addAll(Params params) {
    boolean result = false;

    if (params != null) {
      // The pairs are appended even when their keys already exist, so duplicates are possible.
      pairs.addAll(params.pairs);
      result = true;
    }

    return result;
  }

  /**
   * Return a value for key.
   *
   * @param key Key.
   * @return value or null if not found.
   */
  public final String get(String key) {
    String result = null;

    // Returns only the first match when a key appears more than once.
    for (Pair<String, String> pair : pairs) {
      if (pair.first.equals(key)) {
        result = pair.second;
        break;
      }
    }

    return result;
  }

  /**
   * Remove a key-value pairs from a list if detects a key.
   *
   * @param key key.
   * @return Returns value for a key or null.
   */
  public final String remove(String key) {
    String result = null;

    for (int i = 0; i < pairs.size(); i++) {
      if (pairs.get(i).first.equals(key)) {
        // Removes only the first pair with this key.
        Pair<String, String> pair = pairs.remove(i);
        result = pair.second;
        break;
      }
    }

    return result;
  }

  /**
   * Returns a root object from a params pair list.
   *
   * @return a root object.
   */
  @Override
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();

    try {
      for (Pair<String, String> pair : pairs) {
        String key = pair.first;
        String value = pair.second;

        // The 4-character suffix is stripped, so "Price_min" becomes the object Price
        // {"min":...,"max":null}, and a later "_max" fills in the other half.
        if (key.endsWith("_min")) {
          String k = key.substring(0, key.length() - 4);
          JSONObject range = (result.has(k)) ? result.getJSONObject(k) : new JSONObject();
          range.put("min", value);
          if (!range.has("max")) {
            // Putting null removes the key in org.json, so a missing bound does not appear in the
            // output.
            range.put("max", null);
          }

          result.put(k, range);
        } else if (key.endsWith("_max")) {
          String k = key.substring(0, key.length() - 4);
          JSONObject range = (result.has(k)) ? result.getJSONObject(k) : new JSONObject();
          range.put("max", value);
          if (!range.has("min")) {
            range.put("min", null);
          }

          result.put(k, range);
        } else if (key.startsWith("Address[")) {
          JSONArray array = (result.has("Address")) ? result.getJSONArray("Address") : new JSONArray();
          JSONObject obj = new JSONObject();
          obj.put("id", value);
          array.put(obj);
          result.put("Address", array);
        } else if (key.endsWith("]")) {
          String newKey = key.substring(0, key.indexOf("["));
          JSONArray array = (result.has(newKey)) ? result.getJSONArray(newKey) : new JSONArray();
          JSONObject obj = new JSONObject();
          obj.put("key", value);
          array.put(obj);
          result.put(newKey, array);
        } else {
          result.put(key, value);
        }
      }
    } catch (Exception e) {
      e.getMessage();
    }

    return result;
  }

  /**
   * Add a pair with a key and the given field of a serialized JSON object.
   *
   * @param key    key.
   * @param object Serialized value object.
   * @param field  field to take the value from.
   */
  private void addJsonField(String key, String object, String field) {
    try {
      JSONObject obj = new JSONObject(object);
      String value = obj.optString(field);
      pairs.add(new Pair<>(key, value));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Add a key-value array with a key to a pair list, using the value array.
   *
   * @param key   key.
   * @param value Value array.
   */
  private void addJsonArray(String key, String value) {
    try {
      JSONArray jsonArray = new JSONArray(value);

      List<Pair<String, String>> array;
      if (key.equals("Addresses") || key.equals("Address")) {
        array = ApiUtils.addressPairs(jsonArray);
      } else if (key.equals("Phone")) {
        array = ApiUtils.phonePairs(jsonArray);
      } else if (key.endsWith("Options")) {
        array = ApiUtils.buildKeyPairs("Options", jsonArray);
      } else {
        array = ApiUtils.buildKeyPairs(key, jsonArray);
      }

      pairs.addAll(array);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * In order for two Params object to be equal, they must contain the same number of pairs
   * and every pair of this object must be found in the other one. For keys containing "["
   * the value may match any value stored under that key, for other keys it must match
   * the first value stored under that key.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }

    Params obj = (Params) o;

    boolean result = false;

    if (obj.pairs.size() == this.pairs.size()) {
      for (int i = 0; i < this.pairs.size(); i++) {
        String key = this.pairs.get(i).first;
        String value = this.pairs.get(i).second;

        // Bracketed keys can repeat, so any matching value is accepted. Because only the sizes are
        // compared, duplicates can make unequal lists compare as equal.
        if (key.contains("[")) {
          List<String> list = new ArrayList<>();

          for (Pair<String, String> pair : obj.pairs) {
            if (pair.first.equals(key)) {
              list.add(pair.second);
            }
          }

          if (!list.contains(value)) {
            return false;
          }
        } else {
          String v = obj.get(key);
          if (v == null || !v.equals(value)) {
            return false;
          }
        }
      }

      result = true;
    }

    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The size is written first; readFromParcel relies on this layout.
    dest.writeInt(pairs.size());
    for (Pair<String, String> pair : pairs) {
      dest.writeString(pair.first);
      dest.writeString(pair.second);
    }
  }

  /**
   * Constructor from a parcel.
   *
   * @param in parcel
   */
  public Params(Parcel in) {
    readFromParcel(in);
  }

  private void readFromParcel(Parcel in) {
    int size = in.readInt();
    pairs = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      String key = in.readString();
      String value = in.readString();
      pairs.add(new Pair<>(key, value));
    }
  }

  public static final Creator<Params> CREATOR
          = new Creator<Params>() {
    public Params createFromParcel(Parcel in) {
      return new Params(in);
    }

    public Params[] newArray(int size) {
      return new Params[size];
    }
  };
}
