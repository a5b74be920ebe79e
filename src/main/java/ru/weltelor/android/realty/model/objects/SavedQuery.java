/*
 * A saved search holding an id, name, subscription flag, delivery date, deal, rubric and subrubric
 * codes, a text query and an optional map box. parseJson reads a JSON object and toJson writes the
 * same keys back. The map box goes into a nested params object as four degree values. Subclasses
 * fill the protected fields directly.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class SavedQuery implements JsonSerializable {

	protected long queryId;
	protected GregorianCalendar deliveryDate;
	protected boolean subscribe;
	protected String name = "";
	protected String deal = "";
	protected String rubric = "";
	protected String subrubric = "";
	protected String textQuery = "";
	protected BoundingBoxE6 mapBounds;

	public SavedQuery() {
	}

	public SavedQuery(JSONObject json) throws JSONException {
		parseJson(json);
	}

	public final long getQueryId() {
		return queryId;
	}

	public void parseJson(JSONObject json) throws JSONException {
		queryId = json.optLong("QueryID");
		name = json.optString("Name");
		// Only a Subscribe value of exactly 1 counts as subscribed; toJson writes it back as 1 or
		// 0.
		subscribe = json.optLong("Subscribe") == 1l;
		deliveryDate = Clock.fromUnixSeconds(json.optLong("DeliveryDate"));
		deal = json.optString("deal");
		rubric = json.optString("rubric");
		subrubric = json.optString("subrubric");
		// TextQuery is overwritten only when the key is present, so a missing key keeps the
		// current value, which is empty for a new instance.
		if (json.has("TextQuery")) {
			textQuery = json.optString("TextQuery");
		}
		JSONObject queryParams = json.optJSONObject("params");
		// The box is built only when all four coordinates are present and non-null, and otherwise
		// keeps its previous value. The BoundingBoxE6 argument order is north, east, south, west,
		// so Y is latitude and X is longitude.
		if (queryParams != null && !queryParams.isNull("MapXMin") && !queryParams.isNull("MapXMax") && !queryParams.isNull("MapYMin") && !queryParams.isNull("MapYMax")) {
			mapBounds = new BoundingBoxE6(queryParams.optDouble("MapYMax"), queryParams.optDouble("MapXMax"), queryParams.optDouble("MapYMin"), queryParams.optDouble("MapXMin"));
		}
	}

	public final void setMapBounds(BoundingBoxE6 bbox) {
		mapBounds = bbox;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryID", queryId);
		json.put("Name", name);
		json.put("Subscribe", subscribe ? 1 : 0);
		json.put("DeliveryDate", Clock.toUnixSeconds(deliveryDate));
		json.put("deal", deal);
		json.put("rubric", rubric);
		json.put("subrubric", subrubric);
		json.put("TextQuery", textQuery);
		JSONObject queryParams = new JSONObject();
		if (mapBounds != null) {
			// E6 values are micro-degrees, so dividing by 1e6 gives degrees; for example 55750000
			// becomes 55.75. With no box, params is written as an empty object.
			queryParams.put("MapYMax", mapBounds.getLatNorthE6() / 1e6);
			queryParams.put("MapXMax", mapBounds.getLonEastE6() / 1e6);
			queryParams.put("MapYMin", mapBounds.getLatSouthE6() / 1e6);
			queryParams.put("MapXMin", mapBounds.getLonWestE6() / 1e6);
		}
		json.put("params", queryParams);
		return json;
	}

	public final String getName() {
		return name;
	}

	public final String getDeal() {
		return deal;
	}

	public final String getRubric() {
		return rubric;
	}

	public final String getSubrubric() {
		return subrubric;
	}

	public final String getTextQuery() {
		return textQuery;
	}

	public final BoundingBoxE6 getMapBounds() {
		return mapBounds;
	}

}
