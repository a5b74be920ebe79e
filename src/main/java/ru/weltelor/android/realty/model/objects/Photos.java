/*
 * Pairs a small and a large Photo with a description, with JSON and Parcel forms. The JSON
 * constructor always sets both photos, so toJson, which calls toJson on each, can run after JSON
 * reading. The empty constructor leaves both photos null.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class Photos
    implements Parcelable, JsonSerializable
{
    public static final Parcelable.Creator<Photos> CREATOR = new Parcelable.Creator<Photos>()
    {
        @Override
        public final Photos createFromParcel(Parcel source)
        {
            return new Photos(source);
        }

        @Override
        public final Photos[] newArray(int size)
        {
            return new Photos[size];
        }
    };
    private String description = "";
    public Photo large;
    public Photo small;

    public Photos()
    {
    }

    /**
     * Reads small, then large, then description, the order writeToParcel writes them; a null photo
     * written there comes back as null.
     */
    public Photos(Parcel parcel)
    {
        this.small = ((Photo)parcel.readParcelable(Photo.class.getClassLoader()));
        this.large = ((Photo)parcel.readParcelable(Photo.class.getClassLoader()));
        this.description = parcel.readString();
    }

    public Photos(JSONObject json)
    {
        // A missing "large" or "small" key leaves that photo empty.
        JSONObject largeJson = json.optJSONObject("large");
        JSONObject smallJson = json.optJSONObject("small");
        this.large = largeJson != null ? new Photo(largeJson) : new Photo();
        this.small = smallJson != null ? new Photo(smallJson) : new Photo();
        // The key is capitalised as "Description", unlike "large" and "small", and toJson writes
        // it the same way.
        this.description = json.optString("Description");
    }

    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("large", this.large.toJson());
        json.put("small", this.small.toJson());
        json.put("Description", this.description);
        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        // Any exception from toJson, including one caused by a null photo, makes this return null.
        String result = null;
        try
        {
            result = toJson().toString();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeParcelable(this.small, flags);
        parcel.writeParcelable(this.large, flags);
        parcel.writeString(this.description);
    }
}
