/*
 * Extends the search parser so that getSearchResult returns an ExtendedQuery instead of the base
 * AdvList. parse runs the base parse, copies its paging fields and item list into shortSearch,
 * then adds the "ss_key" string as note.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;

public class ShortSearchResponse extends AdvSearchResponse {
	public ExtendedQuery shortSearch = new ExtendedQuery();

	@Override
	public AdvList getSearchResult() {
		return shortSearch;
	}

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			// super.getSearchResult is needed here because the overridden method returns
			// shortSearch itself. items is shared by reference, not copied.
			final AdvList searchResult = super.getSearchResult();
			shortSearch.count = searchResult.count;
			shortSearch.page = searchResult.page;
			shortSearch.queryDesc = searchResult.queryDesc;
			shortSearch.total = searchResult.total;
			shortSearch.totalFound = searchResult.totalFound;
			shortSearch.items = searchResult.items;

			shortSearch.note = json.optString("ss_key");
		}
	}
}
