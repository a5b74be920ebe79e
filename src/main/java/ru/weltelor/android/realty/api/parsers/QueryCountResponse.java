/*
 * Reads QueryID, query_desc and Count from a successful response into a QueryHeader, with absent
 * keys falling back to 0 or an empty string. The Count value is stored in the date field.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.QueryHeader;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class QueryCountResponse extends StatusParser {

	public QueryHeader queryInfo = new QueryHeader();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			queryInfo.queryId = json.optLong("QueryID");
			queryInfo.name = json.optString("query_desc");
			queryInfo.date = json.optLong("Count");
		}
	}

}
