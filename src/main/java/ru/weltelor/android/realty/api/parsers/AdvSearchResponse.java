/*
 * Turns a search response into an AdvList. parse first lets the StatusParser base read the status;
 * only when errorCode is 0 does it map each element of the "AdvShort" array through parseAdvShort
 * and copy the paging numbers. parseAdvShort copies each present key onto a fresh AdvShort and
 * passes date keys through Clock.fromUnixSeconds. The result lives in one searchResult instance,
 * which getSearchResult returns and which ShortSearchResponse reads after this parse.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.DateObject;
import ru.weltelor.android.realty.model.objects.PhoneItem;
import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class AdvSearchResponse extends StatusParser {

	/**
	 * Every scalar is guarded by has(), so a key the server omits keeps the AdvShort default. A
	 * key that is present but holds a JSON null still reaches optLong or optDouble and yields 0 or
	 * NaN; PriceForTitle is the only key also checked with isNull.
	 */
	private static AdvShort parseAdvShort(final JSONObject json) throws JSONException {
		final AdvShort a = new AdvShort();

		if (json.has("Price")) {
			a.price = ApiUtils.toFloat(json.optDouble("Price"));
		}
		if (json.has("PriceUnit")) {
			a.priceUnit = json.optLong("PriceUnit");
		}
		if (json.has("PriceForTitle") && !json.isNull("PriceForTitle")) {
			a.priceForTitle = json.optString("PriceForTitle");
		}
		if (json.has("MapX")) {
			a.mapX = (float) json.optDouble("MapX");
		}
		if (json.has("MapY")) {
			a.mapY = (float) json.optDouble("MapY");
		}
		if (json.has("SpanX")) {
			a.spanX = (float) json.optDouble("SpanX");
		}
		if (json.has("SpanY")) {
			a.spanY = (float) json.optDouble("SpanY");
		}
		if (json.has("opt_Address")) {
			a.address = json.optString("opt_Address");
		}
		if (json.has("House")) {
			a.house = json.optString("House");
		}
		if (json.has("Area")) {
			a.area = json.optString("Area");
		}
		if (json.has("LandArea")) {
			a.landArea = (float) json.optDouble("LandArea");
		}
		if (json.has("LandmarkID")) {
			a.landmarkId = json.optLong("LandmarkID");
		}
		if (json.has("BuildingType")) {
			a.buildingType = json.optLong("BuildingType");
		}
		if (json.has("Series")) {
			a.series = json.optLong("Series");
		}
		if (json.has("BuildingStage")) {
			a.buildingStage = json.optLong("BuildingStage");
		}
		if (json.has("RoomCount")) {
			a.roomCount = json.optLong("RoomCount");
		}
		if (json.has("Floors")) {
			a.floors = json.optLong("Floors");
		}
		if (json.has("Floor")) {
			a.floor = json.optLong("Floor");
		}
		if (json.has("BuildingArea")) {
			a.buildingArea = (float) json.optDouble("BuildingArea");
		}
		if (json.has("AdvID")) {
			a.advId = json.optLong("AdvID");
		}
		if (json.has("Rubric")) {
			a.rubric = json.optLong("Rubric");
		}
		if (json.has("DateCreate")) {
			a.dateCreate = Clock.fromUnixSeconds(json.optLong("DateCreate"));
		}
		if (json.has("DateUpdate")) {
			a.dateUpdate = Clock.fromUnixSeconds(json.optLong("DateUpdate"));
		}
		if (json.has("Important")) {
			a.important = json.optLong("Important");
		}

		// phones is always assigned, so a missing or non-array "Phone" gives an empty list rather
		// than leaving the field unset. A non-object element reaches PhoneItem as null from
		// optJSONObject.
		final ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
		final JSONArray array = json.optJSONArray("Phone");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				phones.add(new PhoneItem(array.optJSONObject(i)));
			}
		}

		a.phones = phones;

		if (json.has("Email")) {
			a.email = json.optString("Email");
		}
		if (json.has("Owner")) {
			a.owner = json.optLong("Owner");
		}
		if (json.has("Views")) {
			a.views = json.optLong("Views");
		}

		// Photo may be an array or a single object, and isNull also skips an absent key. For an
		// array, only element 0 is kept and an empty array leaves photo unset; any other non-array
		// value goes to Photos through optJSONObject, which gives null for a non-object.
		if (!json.isNull("Photo")) {
			final JSONArray photosArray = json.optJSONArray("Photo");
			if (photosArray != null) {
				if (photosArray.length() > 0) {
					a.photo = new Photos(photosArray.optJSONObject(0));
				}
			} else {
				a.photo = new Photos(json.optJSONObject("Photo"));
			}
		}

		// has() does not exclude a JSON null or a non-object value; in those cases DateObject
		// receives null.
		if (json.has("Date")) {
			a.date = new DateObject(json.optJSONObject("Date"));
		}
		if (json.has("GardenType")) {
			a.gardenType = json.optLong("GardenType");
		}
		if (json.has("HouseType")) {
			a.houseType = json.optLong("HouseType");
		}
		if (json.has("Ownership")) {
			a.ownership = json.optLong("Ownership");
		}
		if (json.has("DateValid")) {
			a.dateValid = Clock.fromUnixSeconds(json.optLong("DateValid"));
		}
		if (json.has("IsFavorite")) {
			a.favorite = json.optBoolean("IsFavorite");
		}
		if (json.has("FavRemark")) {
			a.favRemark = json.optString("FavRemark");
		}
		if (json.has("IsMy")) {
			a.mine = json.optBoolean("IsMy");
		}
		if (json.has("Visible")) {
			a.visible = json.optLong("Visible");
		}
		if (json.has("IsNew")) {
			a.newState = json.optLong("IsNew");
		}
		if (json.has("Moderate")) {
			a.moderate = json.optLong("Moderate");
		}
		if (json.has("opt_InState")) {
			a.inState = json.optLong("opt_InState");
		}

		return a;
	}

	private AdvList searchResult = new AdvList();

	public AdvList getSearchResult() {
		return searchResult;
	}

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		// With a non-zero errorCode, searchResult keeps its previous or default contents
		// untouched.
		if (errorCode == 0) {

			final JSONArray array = json.optJSONArray("AdvShort");
			// A missing or empty "AdvShort" array leaves items as it was in the AdvList default,
			// while the paging fields below are still read.
			if (array != null && array.length() != 0) {
				final List<AdvShort> list = new ArrayList<AdvShort>();
				for (int i = 0; i < array.length(); i++) {
					// Each element is expected to be an object; optJSONObject gives null
					// otherwise, and parseAdvShort dereferences its argument at once.
					list.add(parseAdvShort(array.optJSONObject(i)));
				}

				searchResult.items = list;

			}

			// An absent key gives 0, or an empty string for query_desc, so a response without
			// paging data still overwrites these fields.
			searchResult.page = json.optLong("page");
			searchResult.total = json.optLong("total");
			searchResult.totalFound = json.optLong("total_found");
			searchResult.count = json.optLong("count");
			searchResult.queryDesc = json.optString("query_desc");
		}
	}
}
