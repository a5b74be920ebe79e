/*
 * Builds a map from advert id to flag out of the "removed" array of a successful response, and
 * stores it, together with the "count" value as lastId, in a SelectionState.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.SelectionState;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class RemovedAdvsResponse extends StatusParser {

	public SelectionState removedAdvs = new SelectionState();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			final HashMap<Long, Boolean> removed = new HashMap<Long, Boolean>();
			final JSONArray array = json.optJSONArray("removed");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.optJSONObject(i);
					// Only the first key the iterator yields is read from each element, and any
					// further keys are ignored. The key must be a decimal number, or
					// Long.parseLong throws NumberFormatException; a repeated id keeps the last
					// flag.
					final Iterator<String> it = o.keys();
					if (it.hasNext()) {
						final String key = it.next();
						final Boolean value = o.optBoolean(key);
						removed.put(Long.parseLong(key), value);
					}
				}
			}

			// selected is replaced even when the array is missing, in which case it becomes an
			// empty map.
			removedAdvs.selected = removed;
			removedAdvs.lastId = json.optLong("count");
		}
	}

}
