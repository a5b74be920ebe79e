/*
 * Adds to SavedQuery a flat map of search parameters, each stored as a string: arrays as the JSON
 * text of a list of {"key": ...} objects, "_min"/"_max" pairs as the text of one {"min","max"}
 * object, and anything else as plain text. parseJson builds this map from the "params" object
 * after the parent has read its own fields. toJson undoes the encoding by the first character of
 * each stored text and writes the result back under "params".
 */
package ru.weltelor.android.realty.model.objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsItem extends SavedQuery
{
    public HashMap<String, String> params;

    @Override
    public final void parseJson(JSONObject json)
        throws JSONException
    {
        super.parseJson(json);
        // A missing "params" object makes rawParams null, and then no params are kept.
        JSONObject rawParams = json.optJSONObject("params");
        HashMap<String, String> result = new HashMap<>();
        // Params are read only when the object has a "url" key; that key itself is never copied
        // into the map, and without it params becomes an empty map.
        if (rawParams != null && rawParams.has("url"))
        {
            Iterator<String> keys = rawParams.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                if (!rawParams.isNull(key) && !key.equals("url"))
                {
                    JSONArray values = rawParams.optJSONArray(key);
                    if (values != null && values.length() > 0)
                    {
                        // Example: "rooms": [1, 2] is stored under "rooms" as the text
                        // [{"key":"1"},{"key":"2"}]; an empty array falls through and is stored as
                        // its text "[]".
                        JSONArray wrapped = new JSONArray();
                        for (int i = 0; i < values.length(); i++)
                        {
                            JSONObject item = new JSONObject();
                            item.put("key", values.optString(i));
                            wrapped.put(item);
                        }
                        result.put(key, wrapped.toString());
                        continue;
                    }
                    if (!key.endsWith("_min") && !key.endsWith("_max"))
                    {
                        result.put(key, rawParams.optString(key));
                        continue;
                    }
                    // "<name>_min" and "<name>_max" are merged into one {"min", "max"} object under "<name>"
                    String baseKey = key.substring(0, key.length() - 4);
                    // Example: "price_min": "100" gives baseKey "price" and bound "min", storing
                    // {"min":"100"}; a later "price_max": "500" reparses that text and adds "max".
                    String bound = key.substring(key.length() - 3);
                    JSONObject range;
                    if (result.containsKey(baseKey))
                        range = new JSONObject(result.get(baseKey));
                    else
                        range = new JSONObject();
                    range.put(bound, rawParams.optString(key));
                    result.put(baseKey, range.toString());
                }
            }
        }
        this.params = result;
    }

    /**
     * Turns each stored text back into JSON: "[" texts become an array of their "key" strings, "{"
     * texts are split into "<name>_min" and "<name>_max" fields, each only if present, and any
     * other text is written unchanged.
     */
    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = super.toJson();
        JSONObject paramsJson = new JSONObject();
        for (Map.Entry<String, String> entry : this.params.entrySet())
        {
            if (entry.getValue().startsWith("["))
            {
                JSONArray items = new JSONArray(entry.getValue());
                JSONArray keys = new JSONArray();
                for (int i = 0; i < items.length(); i++)
                    keys.put(items.optJSONObject(i).optString("key"));
                paramsJson.put(entry.getKey(), keys);
                continue;
            }
            if (entry.getValue().startsWith("{"))
            {
                JSONObject range = new JSONObject(entry.getValue());
                if (range.has("min"))
                    paramsJson.put(entry.getKey() + "_min", range.optString("min"));
                if (range.has("max"))
                    paramsJson.put(entry.getKey() + "_max", range.optString("max"));
                continue;
            }
            paramsJson.put(entry.getKey(), entry.getValue());
        }
        json.put("params", paramsJson);
        return json;
    }
}
