/*
 * Holds search parameters as named groups of key-to-value string maps plus an optional City, and
 * builds them from form input, JSON or a Parcel, writing them back as JSON or to a Parcel. Each
 * reader replaces params with a fresh map before filling it, and the Parcel reader must follow
 * exactly the order writeToParcel uses. In JSON every group is an array of {"key","value"} objects
 * under the group name, with the city under "City". getParam looks a key up in a group: with
 * params {"Rooms": {"2": "Two rooms"}}, getParam("Rooms", "2") returns "Two rooms".
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class ParamsDesc
    implements Parcelable, JsonSerializable
{
    public static final Parcelable.Creator<ParamsDesc> CREATOR = new Parcelable.Creator<ParamsDesc>()
    {
        @Override
        public final ParamsDesc createFromParcel(Parcel source)
        {
            return new ParamsDesc(source);
        }

        @Override
        public final ParamsDesc[] newArray(int size)
        {
            return new ParamsDesc[size];
        }
    };
    public City city;
    /**
     * Group name to that group's key-to-value map; every reader and writer below walks this same
     * two-level shape.
     */
    public HashMap<String, HashMap<String, String>> params = new HashMap();

    public ParamsDesc()
    {
    }

    public ParamsDesc(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    public ParamsDesc(JSONObject json)
        throws JSONException
    {
        readFromJson(json);
    }

    public ParamsDesc(FormDataObject form)
    {
        readFromForm(form);
    }

    /**
     * Adds each {"key","value"} object in the JSON array text to the group's map; a later
     * duplicate key overwrites an earlier one, missing fields read as "", and text that is not a
     * JSON array is logged and adds nothing.
     */
    private void addArrayParams(String group, String arrayJson)
    {
        try
        {
            JSONArray items = new JSONArray(arrayJson);
            for (int i = 0; i < items.length(); i++)
            {
                // optJSONObject returns null for an element that is not an object, and such an
                // element is skipped.
                JSONObject item = items.optJSONObject(i);
                if (item == null)
                    continue;
                String key = item.optString("key");
                String value = item.optString("value");
                HashMap<String, String> values;
                // Reuses an existing group map so that entries added earlier for the same group
                // are kept rather than replaced.
                if (this.params.containsKey(group))
                    values = this.params.get(group);
                else
                    values = new HashMap<>();
                values.put(key, value);
                this.params.put(group, values);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Walks every form value: "Addresses" and "CityCode" both end up in the "Addresses" group, any
     * other value is parsed only when its text ends with "]", and all remaining values are
     * dropped.
     */
    private void readFromForm(FormDataObject form)
    {
        this.params = new HashMap();
        Iterator iterator = form.getValues().entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (((String)entry.getKey()).equals("Addresses"))
            {
                String value = (String)entry.getValue();
                try
                {
                    JSONArray addresses = new JSONArray(value);
                    HashMap<String, String> values;
                    if (this.params.containsKey("Addresses"))
                        values = this.params.get("Addresses");
                    else
                        values = new HashMap<>();
                    // Merges in the map ApiUtils.addressMap builds from the array; keys already
                    // present are overwritten by equal keys from it.
                    values.putAll(ApiUtils.addressMap(addresses));
                    this.params.put("Addresses", values);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            if (((String)entry.getKey()).equals("CityCode"))
            {
                String value = (String)entry.getValue();
                try
                {
                    JSONObject cityJson = new JSONObject(value);
                    // The city is kept in city and also added to "Addresses" as its id mapped to
                    // its name, so getParam("Addresses", id) then returns the name.
                    this.city = new City("");
                    this.city.fromJson(cityJson);
                    HashMap<String, String> values;
                    // Form values come in HashMap order, so "CityCode" may be seen before or after
                    // "Addresses"; reusing the existing map keeps both contributions either way.
                    if (this.params.containsKey("Addresses"))
                        values = this.params.get("Addresses");
                    else
                        values = new HashMap<>();
                    values.put(this.city.id, this.city.name);
                    this.params.put("Addresses", values);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            if (((String)entry.getValue()).endsWith("]"))
                addArrayParams((String)entry.getKey(), (String)entry.getValue());
        }
    }

    /**
     * Reads every top-level key: "City" becomes the city, and any other key becomes a group only
     * when it holds a non-empty array.
     */
    private void readFromJson(JSONObject json)
        throws JSONException
    {
        this.params = new HashMap();
        Iterator iterator = json.keys();
        while (iterator.hasNext())
        {
            String group = (String)iterator.next();
            if (group.equals("City"))
            {
                this.city = new City("");
                this.city.fromJson(json.optJSONObject("City"));
            }
            else
            {
                // optJSONArray gives null for a value that is not an array, so keys holding
                // strings, numbers or objects are skipped, as are empty arrays.
                JSONArray items = json.optJSONArray(group);
                if ((items != null) && (items.length() != 0))
                {
                    HashMap values = new HashMap();
                    for (int i = 0; i < items.length(); i++)
                    {
                        JSONObject item = items.optJSONObject(i);
                        String key = item.optString("key");
                        String value = item.optString("value");
                        values.put(key, value);
                    }
                    this.params.put(group, values);
                }
            }
        }
    }

    /**
     * Reads in writeToParcel's order: group count, then per group its entry count before its name,
     * then key and value pairs, and the city last; changing one side alone misaligns every later
     * read.
     */
    private void readFromParcel(Parcel parcel)
    {
        int groupCount = parcel.readInt();
        this.params = new HashMap(groupCount);
        for (int i = 0; i < groupCount; i++)
        {
            int valueCount = parcel.readInt();
            String group = parcel.readString();
            HashMap values = new HashMap(valueCount);
            for (int k = 0; k < valueCount; k++)
            {
                String key = parcel.readString();
                String value = parcel.readString();
                values.put(key, value);
            }
            this.params.put(group, values);
        }
        // City is read with its own class loader; a null city written by writeToParcel comes back
        // as null.
        this.city = ((City)parcel.readParcelable(City.class.getClassLoader()));
    }

    // Returns the stored value for the key, or the key itself when nothing is stored
    public final String getParam(String group, String key)
    {
        // For example, with no "Rooms" group, getParam("Rooms", "2") returns "2" unchanged.
        if (this.params.containsKey(group) && this.params.get(group).containsKey(key))
            return this.params.get(group).get(key);
        return key;
    }

    /**
     * Writes each group as an array of {"key","value"} objects, which readFromJson turns back into
     * the same maps; a group with no entries is written as an empty array, which readFromJson then
     * drops, and the city is written only when set.
     */
    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        Iterator groupIterator = this.params.keySet().iterator();
        while (groupIterator.hasNext())
        {
            String group = (String)groupIterator.next();
            JSONArray items = new JSONArray();
            Iterator entryIterator = ((HashMap)this.params.get(group)).entrySet().iterator();
            while (entryIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                JSONObject item = new JSONObject();
                item.put("key", entry.getKey());
                item.put("value", entry.getValue());
                items.put(item);
            }
            json.put(group, items);
        }
        if (this.city != null)
            json.put("City", this.city.toJson());
        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(this.params.size());
        Iterator groupIterator = this.params.keySet().iterator();
        while (groupIterator.hasNext())
        {
            String group = (String)groupIterator.next();
            // The entry count goes before the group name, the order readFromParcel reads them in.
            parcel.writeInt(((HashMap)this.params.get(group)).size());
            parcel.writeString(group);
            Iterator entryIterator = ((HashMap)this.params.get(group)).entrySet().iterator();
            while (entryIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                parcel.writeString((String)entry.getKey());
                parcel.writeString((String)entry.getValue());
            }
        }
        // Written after all groups because readFromParcel reads the city last.
        parcel.writeParcelable(this.city, flags);
    }
}
