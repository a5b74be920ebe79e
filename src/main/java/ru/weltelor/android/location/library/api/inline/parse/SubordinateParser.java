/*
 * Turns the JSON reply of a subordinate-objects request into public fields read after parsing. It
 * fills count, a list of ProviderInfo built from the entries of list, and a map of TimingRecord
 * built from the types object. opt calls give defaults for missing keys instead of throwing.
 */
package ru.weltelor.android.location.library.api.inline.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.ProviderInfo;
import ru.weltelor.android.location.library.model.TimingRecord;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Разбор списка дочерних объектов
 */
public final class SubordinateParser extends StatusParser {

	/**
	 * Общее количество найденных объектов.
	 */
	public int count;

	/**
	 * Массив результатов
	 */
	public ArrayList<ProviderInfo> objects = new ArrayList<ProviderInfo>();

	/**
	 * Коллекция уникальных абревиатур
	 */
	public LinkedHashMap<String, TimingRecord> types = new LinkedHashMap<String, TimingRecord>();

	@Override
	public void parse(JSONObject json) {
		// optInt yields 0 when count is missing or not a number.
		count = json.optInt("count");
		JSONArray array = json.optJSONArray("list");
		// types is read only when list has at least one entry; with an empty or absent list both
		// collections stay empty.
		if (array != null && array.length() != 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so objects can end up shorter
				// than list.
				if (item == null)
					continue;
				ProviderInfo info = new ProviderInfo();
				// Reply keys go to differently named properties: id to title, name to url, type to
				// priority, parent to summary; readers of ProviderInfo must follow this mapping.
				info.setTitle(item.optString("id"));
				info.setUrl(item.optString("name"));
				info.setPriority(item.optLong("type"));
				info.setSummary(item.optString("parent"));
				objects.add(info);
			}
			JSONObject jsonTypes = json.optJSONObject("types");
			if (jsonTypes == null || jsonTypes.length() == 0) {
				// A missing or empty types object ends parsing here, after objects is already
				// complete.
				return;
			}
			Iterator<String> ite = jsonTypes.keys();
			while (ite.hasNext()) {
				String key = ite.next();
				JSONObject type = jsonTypes.optJSONObject(key);
				if (type == null)
					continue;
				TimingRecord info = new TimingRecord();
				info.setStart(type.optLong("SocrId"));
				info.setEnd(type.optLong("SocrLevel"));
				info.setCount(type.optLong("SocrType"));
				info.setDuration(type.optLong("SocrSourceId"));
				info.setUnit(type.optString("SocrAbbr"));
				info.setCode(type.optString("SocrText"));
				// Records are stored under the reply's type key, in the order keys() returned
				// them.
				types.put(key, info);
			}
		}
	}
}
