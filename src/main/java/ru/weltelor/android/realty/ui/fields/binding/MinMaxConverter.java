/*
 * Converts a range, held as a map with "min" and "max" string entries, to a JSON object and back.
 * Reading always yields both keys, with null for whatever is absent. A map is valid only if it has
 * exactly those two keys.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MinMaxConverter extends BaseConverter<Map<String, String>> {
    private static String serializeMinMax(Map<String, String> value) {
        String result = null;
        if (value != null) {
            JSONObject minmaxJson = new JSONObject();
            try {
                minmaxJson.put("min", value.get("min"));
                minmaxJson.put("max", value.get("max"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // put drops null values, so {"min":"10","max":null} is written as {"min":"10"}. A map
            // with both values null, or with neither key, gives null.
            if (minmaxJson.length() != 0) {
                result = minmaxJson.toString();
            }
        }
        return result;
    }

    private static Map<String, String> parseMinMax(String value) {
        Map<String, String> result = new HashMap<>();
        result.put("min", null);
        result.put("max", null);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject minmaxJson = new JSONObject(value);
                if (minmaxJson.has("min")) {
                    // getString also accepts numbers, so {"min":5} reads as "5". If max fails to
                    // read, the min already set is kept.
                    result.put("min", minmaxJson.getString("min"));
                }

                if (minmaxJson.has("max")) {
                    result.put("max", minmaxJson.getString("max"));
                }
            } catch (Exception ex) {
                StringBuilder sb = new StringBuilder();
                sb.append("Can not parse \"");
                sb.append(value);
                sb.append("\"");
            }
        }
        return result;
    }

    private boolean isValidMinMax(Map<String, String> value) {
        return super.isValid(value) &&
                value.containsKey("min") &&
                value.containsKey("max") &&
                value.size() == 2;
    }

    @Override
    public final String serialize(Map<String, String> value) {
        return serializeMinMax(value);
    }

    @Override
    public final Map<String, String> deserialize(String value) {
        return parseMinMax(value);
    }

    @Override
    public final boolean isValid(Map<String, String> value) {
        return isValidMinMax(value);
    }

    @Override
    public final boolean isValidSerialized(String typed) {
        // parseMinMax always returns exactly min and max, so this holds for any string, null
        // included.
        return isValidMinMax(parseMinMax(typed));
    }
}
