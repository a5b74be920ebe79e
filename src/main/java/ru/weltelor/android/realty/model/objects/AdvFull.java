/*
 * Extends the short listing with full-detail fields and carries all of them to JSON and through an
 * Android Parcel. toJson and writeToParcel first let AdvShort emit its own fields, then append
 * these in a fixed order. readFromParcel mirrors that order exactly, because a Parcel is read back
 * by position, not by name. Photos and options travel as arrays or typed lists, and the firm as a
 * nested object or parcelable.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvFull extends AdvShort
{
	public String details = "";
	public String address2 = "";
	public String areaValue = "";
	public long commerceType;
	public long decoration;
	public long windows;
	public long lavatory;
	public String contacts = "";
	public List<Photos> photos;
	public List<String> options;
	public long lifetime;
	public long areaUnit;
	public String title = "";
	public String priceCommonTitle = "";
	public String priceCommonValue = "";
	public String priceCommonSuffix = "";
	public String priceUnitTitle = "";
	public String priceUnitValue = "";
	public String priceUnitSuffix = "";
	public String buildingAreaTitle = "";
	public String buildingAreaValue = "";
	public String landAreaTitle = "";
	public String landAreaValue = "";
	public Firm firm;

	/**
	 * Lets Android rebuild an AdvFull from a Parcel or allocate an array of them; typed lists and
	 * readParcelable of this class go through it.
	 */
	public static final Parcelable.Creator<AdvFull> CREATOR = new Creator<AdvFull>()
	{

		@Override
		public AdvFull createFromParcel(Parcel source)
		{
			return new AdvFull(source);
		}

		@Override
		public AdvFull[] newArray(int size)
		{
			return new AdvFull[size];
		}
	};

	public AdvFull()
	{

	}

	/**
	 * Calls super() rather than AdvShort(Parcel). That constructor already runs the overridden
	 * readFromParcel before this class's field initializers, and those initializers would then
	 * reset details, title and the other strings back to "".
	 */
	public AdvFull(Parcel parcel)
	{
		super();
		readFromParcel(parcel);
	}

	/**
	 * A null list leaves the key absent, while an empty list is written as [].
	 */
	private static void putStrings(JSONObject root, String key, List<String> list) throws JSONException
	{
		if (list != null)
		{
			JSONArray a = new JSONArray();
			for (String item : list)
				a.put(item);

			root.put(key, a);
		}
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		// Base fields go in first. Every long here is boxed by putLong and so is always written,
		// even when 0, while null or empty strings are left out.
		JSONObject root = super.toJson();
		putLong(root, "CommerceType", commerceType);
		putString(root, "Details", details);
		putString(root, "Address", address2);
		putString(root, "AreaValue", areaValue);
		putLong(root, "Decoration", decoration);
		putLong(root, "Windows", windows);
		putLong(root, "Lavatory", lavatory);
		putString(root, "Contacts", contacts);

		// When photos is set, this array replaces any single photo object AdvShort.toJson put
		// under the same "Photo" key, since JSONObject.put overwrites.
		if (photos != null)
		{
			JSONArray a = new JSONArray();
			for (Photos p : photos)
				a.put(p.toJson());
			root.put("Photo", a);
		}

		putStrings(root, "Options", options);

		putLong(root, "Lifetime", lifetime);
		putLong(root, "AreaUnit", areaUnit);
		putString(root, "opt_Title", title);
		putString(root, "PriceCommonTitle", priceCommonTitle);
		putString(root, "PriceCommonValue", priceCommonValue);
		putString(root, "PriceCommonSuffix", priceCommonSuffix);
		putString(root, "PriceUnitTitle", priceUnitTitle);
		putString(root, "PriceUnitValue", priceUnitValue);
		putString(root, "PriceUnitSuffix", priceUnitSuffix);
		putString(root, "BuildingAreaTitle", buildingAreaTitle);
		putString(root, "BuildingAreaValue", buildingAreaValue);
		putString(root, "LandAreaTitle", landAreaTitle);
		putString(root, "LandAreaValue", landAreaValue);
		putObject(root, "Firm", firm);

		return root;
	}

	@Override
	public void readFromParcel(Parcel parcel)
	{
		// Base fields sit first in the parcel, matching writeToParcel, so this call must stay
		// ahead of every read below.
		super.readFromParcel(parcel);
		commerceType = parcel.readLong();
		details = parcel.readString();
		address2 = parcel.readString();
		areaValue = parcel.readString();
		decoration = parcel.readLong();
		windows = parcel.readLong();
		lavatory = parcel.readLong();
		contacts = parcel.readString();

		// A fresh list is filled here, so photos is never null after reading.
		photos = new ArrayList<Photos>();
		parcel.readTypedList(photos, Photos.CREATOR);

		options = new ArrayList<String>();
		parcel.readStringList(options);

		lifetime = parcel.readLong();
		areaUnit = parcel.readLong();
		title = parcel.readString();
		priceCommonTitle = parcel.readString();
		priceCommonValue = parcel.readString();
		priceCommonSuffix = parcel.readString();
		priceUnitTitle = parcel.readString();
		priceUnitValue = parcel.readString();
		priceUnitSuffix = parcel.readString();
		buildingAreaTitle = parcel.readString();
		buildingAreaValue = parcel.readString();
		landAreaTitle = parcel.readString();
		landAreaValue = parcel.readString();
		// Firm's class loader lets the parcelable's class be resolved; a firm written as null by
		// writeParcelable is read back as null.
		firm = (Firm) parcel.readParcelable(Firm.class.getClassLoader());

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each write pairs with the read at the same position in readFromParcel. A field added,
		// removed or moved in one method but not the other makes every later field read from the
		// wrong bytes.
		super.writeToParcel(dest, flags);
		dest.writeLong(commerceType);
		dest.writeString(details);
		dest.writeString(address2);
		dest.writeString(areaValue);
		dest.writeLong(decoration);
		dest.writeLong(windows);
		dest.writeLong(lavatory);
		dest.writeString(contacts);
		dest.writeTypedList(photos);
		dest.writeStringList(options);
		dest.writeLong(lifetime);
		dest.writeLong(areaUnit);
		dest.writeString(title);
		dest.writeString(priceCommonTitle);
		dest.writeString(priceCommonValue);
		dest.writeString(priceCommonSuffix);
		dest.writeString(priceUnitTitle);
		dest.writeString(priceUnitValue);
		dest.writeString(priceUnitSuffix);
		dest.writeString(buildingAreaTitle);
		dest.writeString(buildingAreaValue);
		dest.writeString(landAreaTitle);
		dest.writeString(landAreaValue);
		dest.writeParcelable(firm, flags);
	}
}
