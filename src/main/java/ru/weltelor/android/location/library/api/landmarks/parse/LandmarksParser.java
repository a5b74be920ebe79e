/*
 * Reads the total count and each listed landmark into a SignalRecord: name as label, parent names
 * as items, type as strength and weight as weight.
 */
package ru.weltelor.android.location.library.api.landmarks.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.SignalRecord;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Разбор списка ориентиров
 */
public final class LandmarksParser extends StatusParser {

	/**
	 * Общее количество найденных объектов.
	 */
	public int count;

	/**
	 * Массив результатов
	 */
	public List<SignalRecord> items = new ArrayList<SignalRecord>();

	@Override
	public void parse(JSONObject json) {
		// Zero when count is missing; it is stored as sent, not derived from the list.
		count = json.optInt("count");
		JSONArray array = json.optJSONArray("list");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item == null)
					continue;
				SignalRecord rec = new SignalRecord();
				rec.setLabel(item.optString("name"));
				JSONArray parents = item.optJSONArray("parent");
				if (parents != null) {
					for (int j = 0; j < parents.length(); j++) {
						rec.getItems().add(parents.optString(j));
					}
				}
				// Type and weight are read with optLong, so missing or non-numeric values become
				// 0.
				rec.setStrength(item.optLong("type"));
				rec.setWeight(item.optLong("weight"));
				items.add(rec);
			}
		}
	}
}
