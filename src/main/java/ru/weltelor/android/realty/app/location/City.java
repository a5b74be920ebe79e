/*
 * Holds a city as an id, a display name and a list of parent names. It is built from one of three
 * library types, a Parcel or a bare id, and converted to and from a Parcel and JSON. The JSON keys
 * are "id", "name" and "parent", and fromJson leaves any missing key's value as it was. toString
 * returns the name.
 */
package ru.weltelor.android.realty.app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.location.library.model.ProviderInfo;
import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class City implements Parcelable, JsonSerializable {
    /**
     * Rebuilds a City through the Parcel constructor.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator() {

        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override // android.os.Parcelable.Creator
        public final Object[] newArray(int size) {
            return new City[size];
        }
    };
    public String id;
    public String name;
    public ArrayList<String> parents;

    /**
     * The name comes from the record's title, and parents holds a single entry, the footer.
     */
    public City(LocationRecord record) {
        this.id = "";
        this.name = "";
        this.id = record.getKey();
        this.name = record.getTitle();
        this.parents = new ArrayList<>();
        this.parents.add(record.getFooter());
    }

    /**
     * The id takes the value of getPhone and the name the value of getAddress. The tags are copied
     * into a new list, so later changes to this city's parents do not touch the source list.
     */
    public City(NetworkInfo2 city) {
        this.id = "";
        this.name = "";
        this.id = city.getPhone();
        this.name = city.getAddress();
        this.parents = new ArrayList<>(city.getTags());
    }

    /**
     * The id takes the provider's title and the name its URL; parents stays empty.
     */
    public City(ProviderInfo provider) {
        this.id = "";
        this.name = "";
        this.id = provider.getTitle();
        this.name = provider.getUrl();
        this.parents = new ArrayList<>();
    }

    public City(Parcel in) {
        this.id = "";
        this.name = "";
        this.id = in.readString();
        this.name = in.readString();
        // The list must exist before readStringList fills it; the reads follow writeToParcel's
        // order: id, name, parents.
        this.parents = new ArrayList<>();
        in.readStringList(this.parents);
    }

    /**
     * Only the id is set, so the name stays "" and toString returns "" until a name is assigned.
     */
    public City(String id) {
        this.id = "";
        this.name = "";
        this.id = id;
        this.parents = new ArrayList<>();
    }

    public final void fromJson(JSONObject json) throws JSONException {
        if (json.has("id")) {
            this.id = json.getString("id");
        }
        if (json.has("name")) {
            this.name = json.getString("name");
        }
        // A present "parent" array replaces the whole list; without the key the old list is kept.
        if (json.has("parent")) {
            JSONArray jsonParents = json.getJSONArray("parent");
            ArrayList<String> parsed = new ArrayList<>();
            for (int i = 0; i < jsonParents.length(); i++) {
                parsed.add(jsonParents.getString(i));
            }
            this.parents = parsed;
        }
    }

    @Override // ru.weltelor.android.utils.library.storage.JsonSerializable
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        json.put("parent", new JSONArray(this.parents));
        return json;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return this.name;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeStringList(this.parents);
    }
}
