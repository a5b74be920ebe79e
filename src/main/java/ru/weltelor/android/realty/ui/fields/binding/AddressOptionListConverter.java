/*
 * Converts a list of address options to a JSON array of their toJson objects and back, swallowing
 * JSON errors.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.app.location.AddressOption;

public final class AddressOptionListConverter extends
		BaseConverter<ArrayList<AddressOption>> {
	public static String serializeOptions(ArrayList<AddressOption> value) {
		String addr = null;
		// Null and empty lists both serialize to null. If one option's toJson throws, the loop
		// stops and the options before it are written.
		if ((value != null) && (value.size() != 0)) {
			JSONArray array = new JSONArray();
			try {
				for (AddressOption addressOption : value) {
					array.put(addressOption.toJson());
				}
			} catch (JSONException e) {
			}
			addr = array.toString();
		}
		return addr;
	}

	public static ArrayList<AddressOption> parseOptions(String addr) {
		// Never returns null: empty or unparsable text gives an empty list. A failure at element i
		// keeps elements 0 to i-1, because add runs only after fromJson succeeds.
		ArrayList<AddressOption> result = new ArrayList<AddressOption>();
		if (!TextUtils.isEmpty(addr)) {
			try {
				JSONArray typed = new JSONArray(addr);
				for (int i = 0; i < typed.length(); i++) {
					JSONObject object = typed.getJSONObject(i);
					AddressOption option = new AddressOption("");
					option.fromJson(object);
					result.add(option);
				}
			} catch (JSONException e) {
			}
		}
		return result;
	}

	@Override
	public final String serialize(ArrayList<AddressOption> value) {
		return serializeOptions(value);
	}

	@Override
	public final ArrayList<AddressOption> deserialize(String value) {
		return parseOptions(value);
	}
}
