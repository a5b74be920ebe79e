/*
 * Converts between a "value,type" text and a JSON object {"_Value":...,"_Type":...}. serialize
 * turns the text into JSON, and deserialize turns the JSON back into text. Validity and the
 * extract methods all work on the text form, which is rebuilt from JSON where needed.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValueTypeConverter extends DelegatingConverter<String> {
    public ValueTypeConverter() {
        super(new StringConverter());
    }

    public static String csvToJson(String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            JSONObject vtJson = new JSONObject();
            // split drops trailing empty parts, so "a," gives only the _Value a, and "a,b,c"
            // ignores c. Both "," and ",b" give null.
            String[] vt = value.split(",");
            if (vt.length == 0 || TextUtils.isEmpty(vt[0])) {
                return result;
            }

            try {
                if (vt.length > 0) {
                    vtJson.put("_Value", vt[0]);
                }
                if (vt.length > 1) {
                    vtJson.put("_Type", vt[1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (vtJson.length() != 0) {
                result = vtJson.toString();
            }
        }
        return result;
    }

    private String jsonToCsv(String value) {
        String result = "";
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject vtJson = new JSONObject(value);
                if (vtJson.has("_Value")) {
                    result = delegate.serialize(vtJson.optString("_Value"));
                }
                if (vtJson.has("_Type")) {
                    // With only a type, the result starts with a comma, so {"_Type":"t"} gives
                    // ",t". With only a value, there is no comma.
                    result = String.format("%s,%s", new Object[]{result, vtJson.optString("_Type")});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean isValidCsv(String value) {
        boolean result = false;
        if (value != null) {
            String[] vt = value.split(",");
            // The text needs exactly two parts and a non-empty type: "a,b" passes, while "a" and
            // "a,b,c" fail. The StringConverter delegate accepts any part, since split never
            // yields null.
            result = vt.length == 2 &&
                    delegate.isValidSerialized(vt[0]) &&
                    !TextUtils.isEmpty(vt[1]);
        }
        return result;
    }

    @Override
    public String serialize(String value) {
        return csvToJson(value);
    }

    @Override
    public String extractType(String value) {
        String result = "";
        value = jsonToCsv(value);
        // The value part must hold no comma: {"_Value":"a,b","_Type":"t"} becomes "a,b,t", which
        // is read as value a and type b.
        String[] parts = value.split(",");
        if (parts.length > 1) {
            result = parts[1];
        }
        return result;
    }

    @Override
    public String deserialize(String value) {
        return jsonToCsv(value);
    }

    @Override
    public boolean isValid(String value) {
        return isValidCsv(value);
    }

    @Override
    public boolean isValidSerialized(String typed) {
        String value = jsonToCsv(typed);
        return isValidCsv(value);
    }

    @Override
    public String extractValue(String value) {
        String result = "";
        value = jsonToCsv(value);
        String[] parts = value.split(",");
        // Empty or unparsable text gives "", because "".split yields one empty part.
        if (parts.length > 0) {
            result = parts[0];
        }
        return result;
    }
}
