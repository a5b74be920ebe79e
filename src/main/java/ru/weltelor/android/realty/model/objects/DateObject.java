/*
 * Keeps an ordered list of date strings and maps it to a JSON object keyed "1", "2", … and to a
 * Parcel string list. List index i becomes key i + 1, so order survives a round trip.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class DateObject implements Parcelable, JsonSerializable
{
	private List<String> dates;

	public static final Creator<DateObject> CREATOR = new Creator<DateObject>()
	{

		@Override
		public DateObject createFromParcel(Parcel source)
		{
			return new DateObject(source);
		}

		@Override
		public DateObject[] newArray(int size)
		{
			return new DateObject[size];
		}

	};

	public DateObject()
	{
		dates = new ArrayList<String>();
	}

	/**
	 * Fills a new list, so dates is never null after this constructor.
	 */
	public DateObject(Parcel parcel)
	{
		List<String> d = new ArrayList<String>();
		parcel.readStringList(d);
		dates = d;
	}

	public DateObject(JSONObject value)
	{
		parseJson(value);
	}

	/**
	 * Reads keys "1" through json.length(). A missing key becomes "" via optString, and keys above
	 * the count are ignored. For example, {"1":"a","3":"b"} has length 2 and yields ["a", ""].
	 */
	private void parseJson(JSONObject json)
	{
		dates = new ArrayList<String>();
		if (json != null)
		{
			for (int i = 1; i <= json.length(); i++)
				dates.add(json.optString(String.valueOf(i)));
		}
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject root = new JSONObject();
		for (int i = 0; i < dates.size(); i++)
			root.put(String.valueOf(i + 1), dates.get(i));

		return root;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeStringList(dates);
	}
}
