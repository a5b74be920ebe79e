/*
 * Per-rubric counters read from and written to JSON under the same keys, so the output of toJson
 * can be passed back to the JSON constructor.
 */
package ru.weltelor.android.realty.model.objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public final class RubricStats implements JsonSerializable {

	public String rubric;
	public long count;
	public long favorites;
	public long active;
	private long decline;

	public RubricStats() {}

	public RubricStats(JSONObject json) {
		rubric = json.optString("rubric");
		count = json.optLong("count");
		favorites = json.optLong("favorites");
		// Negative active counts are clamped to zero. Missing keys give 0, or "" for rubric,
		// through optLong and optString.
		active = Math.max(0, json.optLong("active"));
		decline = json.optLong("decline");
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("rubric", rubric);
		json.put("count", count);
		json.put("favorites", favorites);
		json.put("active", active);
		json.put("decline", decline);
		return json;
	}

}
