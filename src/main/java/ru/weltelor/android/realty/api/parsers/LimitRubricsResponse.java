/*
 * Fills a StatsSummary from a successful response. Each "stat" element becomes a RubricStats keyed
 * by its rubric, and each "limit_rubrics" entry becomes a count. Both go into LinkedHashMaps, so
 * iteration follows the order of reading; a missing or empty section leaves the summary's default
 * in place.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.RubricStats;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class LimitRubricsResponse extends StatusParser {

	public StatsSummary limits = new StatsSummary();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {

			final JSONArray array = json.optJSONArray("stat");
			if (array != null && array.length() > 0) {
				final LinkedHashMap<String, RubricStats> stats = new LinkedHashMap<String, RubricStats>();
				for (int i = 0; i < array.length(); i++) {
					final RubricStats stat = new RubricStats(array.optJSONObject(i));
					// A later element with the same rubric replaces the earlier value but keeps
					// the first one's position in the map.
					stats.put(stat.rubric, stat);
				}

				limits.rubricStats = stats;

			}

			final JSONObject object = json.optJSONObject("limit_rubrics");
			if (object != null && object.length() > 0) {
				final LinkedHashMap<String, Long> counts = new LinkedHashMap<String, Long>();
				final Iterator<String> it = object.keys();
				while (it.hasNext()) {
					final String next = it.next();
					counts.put(next, object.optLong(next));
				}
				limits.counts = counts;
			}

			// An absent key here gives 0 through optLong.
			limits.maxId = json.optLong("count");
			limits.minId = json.optLong("limit");
			// A negative "active" value is clamped to 0.
			limits.total = Math.max(0, json.optLong("active"));
		}
	}
}
