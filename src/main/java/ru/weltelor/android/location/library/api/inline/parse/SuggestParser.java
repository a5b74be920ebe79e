/*
 * Turns the JSON reply of a suggest request into count and a list of ExtendedRecord, one for each
 * object entry of list. Each entry's parent array is copied into the record's item list.
 */
package ru.weltelor.android.location.library.api.inline.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.ExtendedRecord;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Разбор подсказок по строке запроса
 */
public final class SuggestParser extends StatusParser {

	/**
	 * Общее количество найденных объектов.
	 */
	public int count;

	/**
	 * Массив результатов
	 */
	public ArrayList<ExtendedRecord> items = new ArrayList<ExtendedRecord>();

	@Override
	public void parse(JSONObject json) {
		// count defaults to 0 when absent.
		count = json.optInt("count");
		JSONArray array = json.optJSONArray("list");
		if (array != null && array.length() != 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Non-object entries are skipped, so items can be shorter than list.
				if (item == null)
					continue;
				ExtendedRecord rec = new ExtendedRecord();
				// id, name and type land in name, description and timestamp.
				rec.setName(item.optString("id"));
				rec.setDescription(item.optString("name"));
				rec.setTimestamp(item.optLong("type"));
				JSONArray parents = item.optJSONArray("parent");
				if (parents != null && parents.length() > 0) {
					for (int j = 0; j < parents.length(); j++) {
						// Parent elements are added as strings, in array order.
						rec.getItems().add(parents.optString(j));
					}
				}
				rec.setDistance(item.optLong("level"));
				rec.setAddress(item.optString("normal"));
				if (item.has("house")) {
					// Set only when the key exists, so records without house keep ExtendedRecord's
					// default note.
					rec.setNote(item.optString("house"));
				}
				items.add(rec);
			}
		}
	}
}
