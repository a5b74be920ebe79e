/*
 * Wraps a firm name, written to JSON under "Name" and to a Parcel as a single string.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class Firm implements Parcelable, JsonSerializable
{
	public String name;

	public static final Creator<Firm> CREATOR = new Creator<Firm>()
	{

		@Override
		public Firm createFromParcel(Parcel source)
		{
			return new Firm(source);
		}

		@Override
		public Firm[] newArray(int size)
		{
			return new Firm[size];
		}

	};

	public Firm()
	{

	}

	public Firm(Parcel parcel)
	{
		name = parcel.readString();
	}

	public Firm(JSONObject value)
	{
		// optString gives "" when "Name" is absent, so name is not null after this constructor.
		name = value.optString("Name");
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject root = new JSONObject();
		// JSONObject.put with a null value removes the key, so a firm with a null name serializes
		// as {}.
		root.put("Name", this.name);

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
		dest.writeString(name);
	}
}
