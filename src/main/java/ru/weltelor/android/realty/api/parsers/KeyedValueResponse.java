/*
 * Reads one caller-chosen top-level key from a successful response and exposes its raw value.
 * value stays null when the status is an error or the key is absent.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class KeyedValueResponse extends StatusParser {

	public Object value = null;
	private String key;

	public KeyedValueResponse(final String key) {
		this.key = key;
	}

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			if (json.has(key)) {
				value = json.opt(key);
			}
		}
	}
}
