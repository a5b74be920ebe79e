/*
 * Holds the listing summary fields and converts them to JSON or to a Parcel and back. toJson
 * builds one object through small put helpers that skip missing values: null or empty strings, NaN
 * floats, and null dates, lists and objects, so those keys are absent rather than null.
 * writeToParcel and readFromParcel walk the fields in one shared order, storing dates as longs
 * through Clock and booleans as 1 or 0. copyFrom, hasMapCoords and the is... predicates work on
 * the same public fields. The predicates classify a listing by the numeric codes in newState,
 * moderate, inState, visible and important.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class AdvShort implements Parcelable
{
	public float price;
	public long priceUnit;
	public String priceForTitle = "";
	public float mapX;
	public float mapY;
	public float spanX;
	public float spanY;
	public String address = "";
	public String house = "";
	public String area = "";
	public String rooms = "";
	public float landArea;
	public long landmarkId;
	public long buildingType;
	public long series;
	public long buildingStage;
	public long roomCount;
	public long floors;
	public long floor;
	public float buildingArea;
	public long advId;
	public long rubric;
	public GregorianCalendar dateCreate;
	public GregorianCalendar dateUpdate;
	public long important;
	public List<PhoneItem> phones;
	public String email = "";
	public long owner;
	public long views;
	public Photos photo;
	public DateObject date;
	public long gardenType;
	public long houseType;
	public long ownership;
	public GregorianCalendar dateValid;
	public boolean favorite;
	public String favRemark = "";
	public boolean mine;
	public long visible;
	public long newState;
	public long moderate;
	public long inState;

	/**
	 * Used by Android to recreate an AdvShort from a Parcel or to size an array of them.
	 */
	public static final Parcelable.Creator<AdvShort> CREATOR = new Creator<AdvShort>()
	{

		@Override
		public AdvShort createFromParcel(Parcel source)
		{
			return new AdvShort(source);
		}

		@Override
		public AdvShort[] newArray(int size)
		{
			return new AdvShort[size];
		}
	};

	public AdvShort()
	{

	}

	/**
	 * Calls the overridable readFromParcel, so a subclass should not chain to this constructor;
	 * AdvFull(Parcel) calls super() instead.
	 */
	public AdvShort(Parcel parcel)
	{
		readFromParcel(parcel);
	}


	/**
	 * Every caller passes a primitive boolean, so value is never null here and the key is always
	 * written.
	 */
	private static void putBoolean(JSONObject root, String key, Boolean value) throws JSONException
	{
		if (value != null)
			root.put(key, value);
	}

	/**
	 * NaN is skipped because JSONObject rejects non-finite numbers and would throw; 0 is still
	 * written.
	 */
	private static void putFloat(JSONObject root, String key, Float value) throws JSONException
	{
		if ((value != null) && !value.isNaN())
			root.put(key, value);
	}

	/**
	 * Callers pass primitive longs, which box to non-null, so the key is always written, 0
	 * included.
	 */
	protected static void putLong(JSONObject root, String key, Long value) throws JSONException
	{
		if (value != null)
			root.put(key, value);
	}

	/**
	 * Skips both null and "", so a field left at its "" default never appears in the JSON.
	 */
	protected static void putString(JSONObject root, String key, String value) throws JSONException
	{
		if ((value != null) && (value.length() > 0))
			root.put(key, value);
	}

	/**
	 * Stores the long that Clock.toUnixSeconds returns; a null calendar leaves the key out.
	 */
	private static void putDate(JSONObject root, String key, GregorianCalendar value) throws JSONException
	{
		if (value != null)
			root.put(key, Clock.toUnixSeconds(value));
	}

	/**
	 * Each PhoneItem becomes one array element through its own toJson. A null list omits the key,
	 * and an empty list gives [].
	 */
	private static void putPhones(JSONObject root, String key, List<PhoneItem> items) throws JSONException
	{
		if (items != null)
		{
			JSONArray a = new JSONArray();
			for (PhoneItem p : items)
				a.put(p.toJson());

			root.put(key, a);
		}
	}

	/**
	 * Also used by AdvFull for the firm; any JsonSerializable is nested as a JSON object.
	 */
	protected static void putObject(JSONObject root, String key, JsonSerializable obj) throws JSONException
	{
		if (obj != null)
			root.put(key, obj.toJson());
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject root = new JSONObject();
		// The key spellings, including the opt_ prefixes on "opt_Address" and "opt_InState", are
		// part of the output and do not follow the field names.
		putFloat(root, "Price", price);
		putLong(root, "PriceUnit", priceUnit);
		putString(root, "PriceForTitle", priceForTitle);
		putFloat(root, "MapX", mapX);
		putFloat(root, "MapY", mapY);
		putFloat(root, "SpanX", spanX);
		putFloat(root, "SpanY", spanY);
		putString(root, "opt_Address", address);
		putString(root, "House", house);
		putString(root, "Area", area);
		putFloat(root, "LandArea", landArea);
		putLong(root, "LandmarkID", landmarkId);
		putLong(root, "BuildingType", buildingType);
		putLong(root, "Series", series);
		putLong(root, "BuildingStage", buildingStage);
		putLong(root, "RoomCount", roomCount);
		putLong(root, "Floors", floors);
		putLong(root, "Floor", floor);
		putFloat(root, "BuildingArea", buildingArea);
		putLong(root, "AdvID", advId);
		putLong(root, "Rubric", rubric);
		putDate(root, "DateCreate", dateCreate);
		putDate(root, "DateUpdate", dateUpdate);
		putLong(root, "Important", important);
		putPhones(root, "Phone", phones);
		putString(root, "Email", email);
		putLong(root, "Owner", owner);
		putLong(root, "Views", views);
		putObject(root, "Photo", photo);
		putObject(root, "Date", date);
		putLong(root, "GardenType", gardenType);
		putLong(root, "HouseType", houseType);
		putLong(root, "Ownership", ownership);
		putDate(root, "DateValid", dateValid);
		putBoolean(root, "IsFavorite", favorite);
		putString(root, "FavRemark", favRemark);
		putBoolean(root, "IsMy", mine);
		putLong(root, "Visible", visible);
		putLong(root, "IsNew", newState);
		putLong(root, "Moderate", moderate);
		putLong(root, "opt_InState", inState);

		return root;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change there must be
	 * mirrored here.
	 */
	public void readFromParcel(Parcel parcel)
	{
		price = parcel.readFloat();
		priceUnit = parcel.readLong();
		priceForTitle = parcel.readString();
		mapX = parcel.readFloat();
		mapY = parcel.readFloat();
		spanX = parcel.readFloat();
		spanY = parcel.readFloat();
		address = parcel.readString();
		house = parcel.readString();
		area = parcel.readString();
		landArea = parcel.readFloat();
		landmarkId = parcel.readLong();
		buildingType = parcel.readLong();
		series = parcel.readLong();
		buildingStage = parcel.readLong();
		roomCount = parcel.readLong();
		floors = parcel.readLong();
		floor = parcel.readLong();
		buildingArea = parcel.readFloat();
		advId = parcel.readLong();
		rubric = parcel.readLong();
		// A null date was written as 0, so it comes back through Clock.fromUnixSeconds(0) rather
		// than being restored as null here.
		dateCreate = Clock.fromUnixSeconds(parcel.readLong());
		dateUpdate = Clock.fromUnixSeconds(parcel.readLong());
		important = parcel.readLong();
		// Reads into a new list, so phones is never null afterwards.
		List<PhoneItem> p = new ArrayList<PhoneItem>();
		parcel.readTypedList(p, PhoneItem.CREATOR);
		phones = p;
		email = parcel.readString();
		owner = parcel.readLong();
		views = parcel.readLong();
		// date comes before photo, matching the write order.
		date = (DateObject) parcel.readParcelable(DateObject.class.getClassLoader());
		photo = (Photos) parcel.readParcelable(Photos.class.getClassLoader());
		gardenType = parcel.readLong();
		houseType = parcel.readLong();
		ownership = parcel.readLong();
		dateValid = Clock.fromUnixSeconds(parcel.readLong());
		// Only 1 reads as true; writeToParcel stores true as 1 and false as 0.
		favorite = parcel.readLong() == 1;
		favRemark = parcel.readString();
		mine = parcel.readLong() == 1;
		visible = parcel.readLong();
		newState = parcel.readLong();
		moderate = parcel.readLong();
		inState = parcel.readLong();
	}


	/**
	 * Copies values field by field. Lists, calendars and strings end up shared by reference with
	 * adv, not cloned. area, rooms, photo and date are not copied and keep this object's values,
	 * and subclass fields are untouched.
	 */
	public final void copyFrom(AdvShort adv)
	{
		price = adv.price;
		priceUnit = adv.priceUnit;
		priceForTitle = adv.priceForTitle;
		mapX = adv.mapX;
		mapY = adv.mapY;
		spanX = adv.spanX;
		spanY = adv.spanY;
		address = adv.address;
		house = adv.house;
		landArea = adv.landArea;
		landmarkId = adv.landmarkId;
		buildingType = adv.buildingType;
		series = adv.series;
		buildingStage = adv.buildingStage;
		roomCount = adv.roomCount;
		floors = adv.floors;
		floor = adv.floor;
		buildingArea = adv.buildingArea;
		advId = adv.advId;
		rubric = adv.rubric;
		dateCreate = adv.dateCreate;
		dateUpdate = adv.dateUpdate;
		important = adv.important;
		phones = adv.phones;
		email = adv.email;
		owner = adv.owner;
		views = adv.views;
		gardenType = adv.gardenType;
		houseType = adv.houseType;
		ownership = adv.ownership;
		dateValid = adv.dateValid;
		favorite = adv.favorite;
		favRemark = adv.favRemark;
		mine = adv.mine;
		visible = adv.visible;
		newState = adv.newState;
		moderate = adv.moderate;
		inState = adv.inState;
	}

	/**
	 * Only the point (0, 0) counts as having no coordinates. For example, mapX 0 with mapY 55.7
	 * gives true.
	 */
	public final boolean hasMapCoords()
	{
		return (mapX != 0) || (mapY != 0);
	}

	public final boolean isImportant()
	{
		return important == 1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * With newState 2, this and isActiveNew split on moderate: moderate 0 gives true here, while
	 * moderate 3 gives true only in isActiveNew.
	 */
	public final boolean isNewNoModeration()
	{
		return (newState == 2) && (moderate == 0);
	}

	public final boolean isActiveNew()
	{
		return (newState == 2) && (moderate > 0);
	}

	/**
	 * Any listing with newState 2 is excluded whatever inState holds; for example, inState 0 with
	 * newState 1 gives true.
	 */
	public final boolean isOpenState()
	{
		return (inState == 0) && (newState != 2);
	}

	public final boolean isVisible()
	{
		return visible == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(price);
		dest.writeLong(priceUnit);
		dest.writeString(priceForTitle);
		dest.writeFloat(mapX);
		dest.writeFloat(mapY);
		dest.writeFloat(spanX);
		dest.writeFloat(spanY);
		dest.writeString(address);
		dest.writeString(house);
		dest.writeString(area);
		dest.writeFloat(landArea);
		dest.writeLong(landmarkId);
		dest.writeLong(buildingType);
		dest.writeLong(series);
		dest.writeLong(buildingStage);
		dest.writeLong(roomCount);
		dest.writeLong(floors);
		dest.writeLong(floor);
		dest.writeFloat(buildingArea);
		dest.writeLong(advId);
		dest.writeLong(rubric);
		// A null calendar is written as 0, so the slot is always present and later fields stay
		// aligned.
		dest.writeLong(dateCreate == null ? 0 : Clock.toUnixSeconds(dateCreate));
		dest.writeLong(dateUpdate == null ? 0 : Clock.toUnixSeconds(dateUpdate));
		dest.writeLong(important);
		// Read back in readFromParcel with PhoneItem.CREATOR.
		dest.writeTypedList(phones);
		dest.writeString(email);
		dest.writeLong(owner);
		dest.writeLong(views);
		dest.writeParcelable(date, flags);
		dest.writeParcelable(photo, flags);
		dest.writeLong(gardenType);
		dest.writeLong(houseType);
		dest.writeLong(ownership);
		dest.writeLong(dateValid == null ? 0 : Clock.toUnixSeconds(dateValid));
		// Booleans go out as longs 1 or 0, so readFromParcel's == 1 test restores them.
		dest.writeLong(favorite ? 1 : 0);
		dest.writeString(favRemark);
		dest.writeLong(mine ? 1 : 0);
		dest.writeLong(visible);
		dest.writeLong(newState);
		dest.writeLong(moderate);
		dest.writeLong(inState);
	}
}
