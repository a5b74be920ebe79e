/*
 * Collects saved queries from a successful response by wrapping each element of "queries" in a
 * SavedQuery. The list stays empty when the array is missing or empty.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class QueriesResponse extends StatusParser {

	public List<SavedQuery> queries = new ArrayList<SavedQuery>();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			final JSONArray array = json.optJSONArray("queries");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					// Entries are appended rather than replacing the list, so a second parse on
					// the same instance adds to the earlier entries.
					queries.add(new SavedQuery(array.optJSONObject(i)));
				}
			}
		}
	}
}
