/*
 * Adds a "_Type" entry to a min/max range map and stores it as a third key in the same JSON object
 * the MinMaxConverter delegate writes. Reading runs the delegate first and then adds "_Type". The
 * extract methods split a stored string into its type and its bare range.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TypedMapConverter extends DelegatingConverter<Map<String, String>> {
    public TypedMapConverter() {
        super(new MinMaxConverter());
    }

    private boolean isValidTyped(Map<String, String> value) {
        // "_Type" is taken out of a copy, so the caller's map keeps it. The delegate then sees
        // only min and max, which its exact two-key rule needs.
        final Map<String, String> minMax = new HashMap<>(value);
        return !TextUtils.isEmpty(minMax.remove("_Type")) && delegate.isValid(minMax);
    }

    private Map<String, String> parseTyped(String value) {
        Map<String, String> result = delegate.deserialize(value);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject typed = new JSONObject(value);
                if (typed.has("_Type")) {
                    // The parsed map then has min, max and _Type; a missing _Type leaves just the
                    // two range keys.
                    result.put("_Type", typed.getString("_Type"));
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public String serialize(Map<String, String> value) {
        return serializeTyped(value);
    }

    @Override
    public String extractType(String value) {
        // Returns null when the text has no _Type.
        Map rv = parseTyped(value);
        return (String)rv.get("_Type");
    }

    public String serializeTyped(Map<String, String> value) {
        String result = delegate.serialize(value);
        try {
            JSONObject typed;
            // The delegate gives null when neither min nor max is set, so an empty object is used
            // instead. A map with only "_Type":"m2" is written as {"_Type":"m2"}, and a map with
            // nothing set as {}.
            if (TextUtils.isEmpty(result)) {
                typed = new JSONObject();
            } else {
                typed = new JSONObject(result);
            }
            typed.put("_Type", value.get("_Type"));
            result = typed.toString();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public Map<String, String> deserialize(String serialized) {
        return parseTyped(serialized);
    }

    @Override
    public boolean isValid(Map<String, String> value) {
        return isValidTyped(value);
    }

    @Override
    public boolean isValidSerialized(String typed) {
        return isValidTyped(parseTyped(typed));
    }

    @Override
    public String extractValue(String serialized) {
        Map<String, String> value = delegate.deserialize(serialized);
        // Round-trips through the delegate alone, which drops _Type:
        // {"min":"1","max":"5","_Type":"m2"} becomes {"min":"1","max":"5"}, and text with no range
        // gives null.
        return delegate.serialize(value);
    }
}
