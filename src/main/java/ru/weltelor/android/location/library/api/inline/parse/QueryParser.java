/*
 * Reads the total count and the listed records of a query reply; count is stored as sent and is
 * not checked against the number of listed entries.
 */
package ru.weltelor.android.location.library.api.inline.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.BaseRecord;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Разбор результатов запроса query
 */
public final class QueryParser extends StatusParser {

	/**
	 * Общее количество найденных объектов.
	 */
	public int count;

	/**
	 * Массив результатов
	 */
	public List<BaseRecord> items = new ArrayList<BaseRecord>();

	@Override
	public void parse(JSONObject json) {
		// optInt gives 0 when count is absent or not a number.
		count = json.optInt("count");
		JSONArray array = json.optJSONArray("list");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item == null)
					continue;
				// The slots SuggestParser uses: id as name, name as description, type as
				// timestamp, parents as items.
				BaseRecord rec = new BaseRecord();
				rec.setName(item.optString("id"));
				rec.setDescription(item.optString("name"));
				// The type is read with optLong, so a type that is missing or not numeric becomes
				// 0.
				rec.setTimestamp(item.optLong("type"));
				JSONArray parents = item.optJSONArray("parent");
				if (parents != null) {
					for (int j = 0; j < parents.length(); j++) {
						rec.getItems().add(parents.optString(j));
					}
				}
				// Records are appended, so items keeps growing if the parser is reused for another
				// reply.
				items.add(rec);
			}
		}
	}
}
