/*
 * Converts an address option to and from the JSON text of its own toJson and fromJson methods, so
 * it can be stored as a string. Both directions swallow JSON errors, so callers get null instead
 * of an exception.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.app.location.AddressOption;

public final class AddressOptionConverter extends BaseConverter<AddressOption> {
    public static String serializeOption(AddressOption value) {
        String addr = null;
        // An option with no id counts as empty and is stored as null. If toJson throws, the empty
        // object made first is written, giving {}.
        if (value != null && !TextUtils.isEmpty(value.id)) {
            JSONObject addrJson = new JSONObject();
            try {
                addrJson = value.toJson();
            } catch (JSONException e) {
            }
            addr = addrJson.toString();
        }
        return addr;
    }

    public static AddressOption parseOption(String addr) {
        AddressOption addrOption = null;
        if (!TextUtils.isEmpty(addr)) {
            try {
                JSONObject typed = new JSONObject(addr);
                // If fromJson throws after this point, the partly filled option is still returned;
                // only text that is not a JSON object yields null.
                addrOption = new AddressOption("");
                addrOption.fromJson(typed);
            } catch (JSONException e) {
            }
        }
        return addrOption;
    }

    @Override
    public final String serialize(AddressOption value) {
        return serializeOption(value);
    }

    @Override
    public final AddressOption deserialize(String value) {
        return parseOption(value);
    }
}
