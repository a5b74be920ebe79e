/*
 * Builds a SavedQuery from rubric codes, search params and their descriptions, and composes two
 * readable strings from the JSON form of the params. When no name is given, the name becomes the
 * single chosen address, else the single chosen area, else the rubric title. textQuery then lists
 * the deal name, rubric details and each filter present, joined with
 * AdvFormatter.separatorIfNotEmpty, and its first letter is upper-cased. Any exception in this
 * step is caught. In that case textQuery keeps its initial empty value and the name keeps whatever
 * it held.
 */
package ru.weltelor.android.realty.model.objects;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.format.AdvFormatter;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.Clock;

public final class TitledQuery extends SavedQuery {

	public Params params;
	public ParamsDesc paramsDesc;
	public RubricParams rubricParams;

	/**
	 * rubricParams and params are dereferenced at once, so both must be non-null.
	 */
	public TitledQuery(RubricParams rubricParams, Params params, ParamsDesc paramsDesc, String name) {
		this.name = name;
		deal = rubricParams.deal;
		rubric = rubricParams.rubric;
		subrubric = rubricParams.subrubric;
		deliveryDate = Clock.now();
		this.rubricParams = rubricParams;
		// When the params carry a bounding box, it is stored on the query and also written back
		// into the params through setBoundingBox.
		BoundingBoxE6 mapBounds = params.extractBoundingBox();
		if (mapBounds != null) {
			setMapBounds(mapBounds);
			params.setBoundingBox(mapBounds);
		}
		this.params = params;
		this.paramsDesc = paramsDesc;
		try {
			// Both strings are built from this JSON snapshot, so later changes to the params do
			// not change them.
			JSONObject paramsJson = this.params.toJson();
			if (TextUtils.isEmpty(this.name)) {
				AdvFormatter fm = App.getAdvFormatter();
				RubricParams rp = this.rubricParams;
				ParamsDesc pd = this.paramsDesc;
				StringBuilder sb = new StringBuilder();
				// An address names the query only when exactly one is chosen; with several, the
				// name falls back to the area.
				JSONArray address = paramsJson.optJSONArray("Address");
				if (address != null && address.length() == 1) {
					sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParamsById("Addresses", address, pd));
				}
				JSONArray area = paramsJson.optJSONArray("Area");
				// Area is tried only when the address step produced nothing and exactly one area
				// is chosen.
				if (TextUtils.isEmpty(sb) && area != null && area.length() == 1) {
					sb.append(fm.joinParams("Area", area, pd));
				}
				if (TextUtils.isEmpty(sb)) {
					// Last fallback: the rubric title for the deal/rubric/subrubric path, taken
					// from the rubric list in the formatter's region dictionary.
					sb.append(AppSettings.getRubricTitle(new RubricPath(rp.toPath(), fm.dictionaries.getRegion())));
				}
				this.name = sb.toString();
			}
			AdvFormatter fm = App.getAdvFormatter();
			RubricParams rp = this.rubricParams;
			ParamsDesc pd = this.paramsDesc;
			StringBuilder sb = new StringBuilder();
			// The description starts with the display name of the deal code.
			sb.append(App.getAppSettings().getDealNames().get(rp.deal));
			JSONArray area = paramsJson.optJSONArray("Area");
			JSONArray address = paramsJson.optJSONArray("Address");
			// Names are resolved here because detailName is needed below for the foreign rubric.
			RubricPath rubricPath = new RubricPath(rp.toPath(), fm.dictionaries.getRegion(), true);
			// && binds tighter than ||, so either a single area or a single address is enough to
			// add the rubric title.
			if (area != null && area.length() == 1 || address != null && address.length() == 1) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(AppSettings.getRubricTitle(rubricPath));
			}
			if (rp.rubric.equals("foreign")) {
				// detailName is empty when the path has no detail level or no name was found for
				// it.
				sb.append(fm.separatorIfNotEmpty(sb)).append(rubricPath.detailName);
			}
			// Unlike the name, the description lists every chosen area and address, not just a
			// single one.
			if (area != null && area.length() > 0) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("Area", area, pd));
			}
			if (address != null && address.length() > 0) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParamsById("Addresses", address, pd));
			}
			JSONArray roomCount = paramsJson.optJSONArray("RoomCount");
			if (roomCount != null) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("RoomCount", roomCount, pd));
			}
			if (paramsJson.has("CommerceType")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("CommerceType", paramsJson.optJSONArray("CommerceType"), pd));
			}
			if (paramsJson.has("BuildingArea")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(
						fm.formatRange(R.string.t_query_building_area, R.string.t_query_area_measure, "BuildingArea", paramsJson));
			}
			// With a price range, the unit name follows the range after a space. Without one, a
			// PriceUnit alone is shown through its own template. optLong gives 0 when PriceUnit is
			// absent.
			if (paramsJson.has("Price")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.formatRange(R.string.t_query_price, R.string.t_query_price_measure, "Price", paramsJson));
				sb.append(" ").append(
						App.getAppSettings().getPriceUnitName(rp.deal, rp.rubric, rp.subrubric, paramsJson.optLong("PriceUnit")));
			} else if (paramsJson.has("PriceUnit")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(
						fm.context.getString(R.string.t_query_price_unit,
								App.getAppSettings().getPriceUnitName(rp.deal, rp.rubric, rp.subrubric, paramsJson.optLong("PriceUnit"))));
			}
			// Land area uses the _2 measure string when AreaUnit is the string "2", and the _3
			// string for any other value, including a missing AreaUnit.
			if (paramsJson.has("LandArea")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(
						fm.formatRange(R.string.t_query_land_area,
								paramsJson.optString("AreaUnit").equals("2") ? R.string.t_query_area_measure_2 : R.string.t_query_area_measure_3,
										"LandArea", paramsJson));
			} else if (paramsJson.has("AreaUnit")) {
				// Without LandArea, the unit is looked up by its numeric value as a string, so
				// both "2" and 2 find the key "2".
				sb.append(fm.separatorIfNotEmpty(sb)).append(
						fm.context.getString(R.string.t_query_area_unit, App.getAppSettings().getAreaUnitNames().get(String.valueOf(paramsJson.optLong("AreaUnit")))));
			}
			if (paramsJson.has("BuildingType")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("BuildingType", paramsJson.optJSONArray("BuildingType"), pd));
			}
			if (paramsJson.has("Series")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("Series", paramsJson.optJSONArray("Series"), pd));
			}
			if (paramsJson.has("Lifetime")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(App.getAppSettings().getLifetimeName(paramsJson.optString("Lifetime")));
			}
			if (paramsJson.has("Floor")) {
				// Floor ranges pass 0 in place of a measure string id.
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.formatRange(R.string.t_query_floor, 0, "Floor", paramsJson));
			}
			if (paramsJson.has("Floors")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.formatRange(R.string.t_query_floors, 0, "Floors", paramsJson));
			}
			if (paramsJson.has("BuildingStage")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(App.getAppSettings().getBuildingStageName(paramsJson.optString("BuildingStage")));
			}
			if (paramsJson.has("Owner")) {
				// The owner label is followed directly by the joined owner values, with no
				// separator between them.
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_owner)).append(
						fm.joinParams("Owner", paramsJson.optJSONArray("Owner"), pd));
			}
			if (paramsJson.has("Ownership")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(App.getAppSettings().getOwnershipName(paramsJson.optString("Ownership")));
			}
			if (paramsJson.has("Options")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.joinParams("Options", paramsJson.optJSONArray("Options"), pd));
			}
			if (paramsJson.has("Phone")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(paramsJson.optString("Phone"));
			}
			// Flags such as WithPhoto, Country and DateNew add their label only when the value is
			// 1.
			if (paramsJson.has("WithPhoto") && paramsJson.optLong("WithPhoto") == 1) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_with_photo));
			}
			if (paramsJson.has("Country") && paramsJson.optLong("Country") == 1) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_country));
			}
			if (paramsJson.has("Date")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(App.getAppSettings().getDateName(paramsJson.optString("Date")));
			}
			if (paramsJson.has("DateNew") && paramsJson.optLong("DateNew") == 1) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_date_new));
			}
			// A full set of four map coordinates takes precedence over Nearby, so at most one of
			// the two location labels appears.
			if (paramsJson.has("MapYMin") && paramsJson.has("MapXMin") && paramsJson.has("MapYMax") && paramsJson.has("MapXMax")) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_map_area));
			} else if (paramsJson.has("Nearby") && paramsJson.optLong("Nearby") == 1) {
				sb.append(fm.separatorIfNotEmpty(sb)).append(fm.context.getString(R.string.t_query_nearby));
			}
			// Upper-cases only the first character, so "sale, 2 rooms" becomes "Sale, 2 rooms".
			// The length check skips empty text, where charAt(0) would throw.
			if (sb.length() > 0) {
				sb.replace(0, 1, String.valueOf(sb.charAt(0)).toUpperCase());
			}
			textQuery = sb.toString();
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

}
