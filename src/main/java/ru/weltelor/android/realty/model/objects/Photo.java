/*
 * Describes one stored image by path, URL, width, height, size and MIME type, and can be read from
 * and written to JSON and a Parcel. JSON uses the short keys "w" and "h" for width and height.
 * equals and hashCode use all six fields, and toString returns the JSON text.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class Photo
    implements Parcelable, JsonSerializable
{
    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>()
    {
        @Override
        public final Photo createFromParcel(Parcel source)
        {
            return new Photo(source);
        }

        @Override
        public final Photo[] newArray(int size)
        {
            return new Photo[size];
        }
    };
    public long height;
    private String mime = "";
    private String path = "";
    private long size;
    public String url = "";
    public long width;

    public Photo()
    {
    }

    /**
     * Reads path, url, width, height, size and mime in the order writeToParcel writes them.
     */
    public Photo(Parcel parcel)
    {
        this.path = parcel.readString();
        this.url = parcel.readString();
        this.width = parcel.readLong();
        this.height = parcel.readLong();
        this.size = parcel.readLong();
        this.mime = parcel.readString();
    }

    /**
     * Uses the opt getters, so a missing key gives "" for strings and 0 for numbers instead of
     * throwing.
     */
    public Photo(JSONObject json)
    {
        this.path = json.optString("path");
        this.url = json.optString("url");
        this.width = json.optLong("w");
        this.height = json.optLong("h");
        this.size = json.optLong("size");
        this.mime = json.optString("mime");
    }

    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("path", this.path);
        json.put("url", this.url);
        json.put("w", this.width);
        json.put("h", this.height);
        json.put("size", this.size);
        json.put("mime", this.mime);
        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Compares the three numbers first and then the three strings, counting two nulls as equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        Photo photo = (Photo)other;
        if (this.width != photo.width)
            return false;
        if (this.height != photo.height)
            return false;
        if (this.size != photo.size)
            return false;
        if (this.path != null ? !this.path.equals(photo.path) : photo.path != null)
            return false;
        if (this.url != null ? !this.url.equals(photo.url) : photo.url != null)
            return false;
        return this.mime != null ? this.mime.equals(photo.mime) : photo.mime == null;
    }

    @Override
    public int hashCode()
    {
        int result = (this.path != null ? this.path.hashCode() : 0) * 31;
        // Each long is folded to an int as (int)(v ^ v >>> 32), the folding Long.hashCode uses;
        // width 640 adds 640 because its high 32 bits are zero.
        result = ((this.url != null ? this.url.hashCode() : 0) + result) * 31 + (int)(this.width ^ this.width >>> 32);
        result = result * 31 + (int)(this.height ^ this.height >>> 32);
        result = result * 31 + (int)(this.size ^ this.size >>> 32);
        return result * 31 + (this.mime != null ? this.mime.hashCode() : 0);
    }

    @Override
    public String toString()
    {
        // toJson's checked exception is swallowed, and in that case toString returns null.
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
        // The order must stay the same as the Parcel constructor's reads.
        parcel.writeString(this.path);
        parcel.writeString(this.url);
        parcel.writeLong(this.width);
        parcel.writeLong(this.height);
        parcel.writeLong(this.size);
        parcel.writeString(this.mime);
    }
}
