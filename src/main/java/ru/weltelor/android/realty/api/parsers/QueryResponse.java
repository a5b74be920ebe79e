/*
 * Hands the "query" object of a successful response to ParamsItem.parseJson. When the key is
 * missing or not an object, parseJson receives null.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.ParamsItem;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class QueryResponse extends StatusParser {

	public ParamsItem query = new ParamsItem();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			query.parseJson(json.optJSONObject("query"));
		}
	}
}
