/*
 * Holds one phone number as code, number and extension parts, with JSON (keys "Code", "Number",
 * "Extra") and Parcel forms, and equality over all three parts. The setters turn null into an
 * empty string, but the JSON and Parcel constructors assign what they read directly. getFullNumber
 * prefixes "8" when a code is set, and toString builds display text with the "8 (" prefix whenever
 * a code or an extension is set.
 */
package ru.weltelor.android.realty.model.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class PhoneItem
    implements Parcelable, JsonSerializable
{
    public static final Parcelable.Creator<PhoneItem> CREATOR = new Parcelable.Creator<PhoneItem>()
    {
        @Override
        public final PhoneItem createFromParcel(Parcel source)
        {
            return new PhoneItem(source);
        }

        @Override
        public final PhoneItem[] newArray(int size)
        {
            return new PhoneItem[size];
        }
    };
    public String code = "";
    public String extra = "";
    public String number = "";

    public PhoneItem()
    {
    }

    /**
     * Reads code, number and extra in the same order writeToParcel writes them.
     */
    public PhoneItem(Parcel parcel)
    {
        this.code = parcel.readString();
        this.number = parcel.readString();
        this.extra = parcel.readString();
    }

    /**
     * All three keys must be present: getString throws JSONException when one is missing.
     */
    public PhoneItem(JSONObject json)
        throws JSONException
    {
        this.code = json.getString("Code");
        this.number = json.getString("Number");
        this.extra = json.getString("Extra");
    }

    public final String getFullNumber()
    {
        // Example: code "495" and number "1234567" give "84951234567"; an empty or null code
        // returns the number unchanged.
        if (TextUtils.isEmpty(this.code))
            return this.number;
        return String.format("8%s%s", new Object[] { this.code, this.number });
    }

    /**
     * Stores "" for null, so a code set here is never null when the formatting methods read it.
     */
    public final void setCode(String code)
    {
        if (code == null)
            this.code = "";
        else
            this.code = code;
    }

    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("Code", this.code);
        json.put("Number", this.number);
        json.put("Extra", this.extra);
        return json;
    }

    public final void setNumber(String number)
    {
        if (number == null)
            this.number = "";
        else
            this.number = number;
    }

    public final void setExtra(String extra)
    {
        if (extra == null)
            this.extra = "";
        else
            this.extra = extra;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Compares all three parts, counting two nulls as equal; hashCode combines the same three
     * parts, so equal items hash alike.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        PhoneItem item = (PhoneItem)other;
        if (this.code != null ? !this.code.equals(item.code) : item.code != null)
            return false;
        if (this.extra != null ? !this.extra.equals(item.extra) : item.extra != null)
            return false;
        return this.number != null ? this.number.equals(item.number) : item.number == null;
    }

    @Override
    public int hashCode()
    {
        // Amounts to (code * 31 + number) * 31 + extra over the parts' hash codes, with null
        // counting as 0.
        int result = (this.code != null ? this.code.hashCode() : 0) * 31;
        return ((this.number != null ? this.number.hashCode() : 0) + result) * 31 + (this.extra != null ? this.extra.hashCode() : 0);
    }

    @Override
    public String toString()
    {
        String result;
        // With neither code nor extension, the bare number is grouped by its length, and other
        // lengths are returned unchanged.
        if (TextUtils.isEmpty(this.code) && TextUtils.isEmpty(this.extra))
        {
            result = this.number;
            if (result.length() == 11)
            {
                // Example: "84951234567" gives "8-495-123-4567".
                result = String.format("%s-%s-%s-%s", new Object[] { this.number.substring(0, 1), this.number.substring(1, 4), this.number.substring(4, 7), this.number.substring(7) });
            }
            else if (result.length() <= 7 && result.length() >= 5)
            {
                int length = this.number.length();
                // Five to seven characters split as rest, two, two: "1234567" gives "123-45-67"
                // and "12345" gives "1-23-45".
                result = String.format("%s-%s-%s", new Object[] { this.number.substring(0, length - 4), this.number.substring(length - 4, length - 2), this.number.substring(length - 2) });
            }
        }
        else if (TextUtils.isEmpty(this.extra))
        {
            // Example: code "495" and number "1234567" give "8 (495) 1234567".
            result = String.format("8 (%s) %s", new Object[] { this.code, this.number });
        }
        else
        {
            // Reached whenever extra is set, whatever the code: code "495", number "1234567" and
            // extra "12" give "8 (495) 1234567 доб. 12".
            result = String.format("8 (%s) %s доб. %s", new Object[] { this.code, this.number, this.extra });
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The order must match the Parcel constructor's reads.
        parcel.writeString(this.code);
        parcel.writeString(this.number);
        parcel.writeString(this.extra);
    }
}
