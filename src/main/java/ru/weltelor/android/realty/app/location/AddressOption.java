/*
 * Holds one address choice: an id, a display name, a list of parent names, a normalised address
 * and a house. It is filled from two library record types, a Parcel, JSON or a bare id, and
 * written back out as a Parcel or as JSON. Each constructor first sets the four strings to "" and
 * then overwrites the ones its source provides. writeToParcel and the Parcel constructor must keep
 * the same field order. fromJson changes only the keys that are present, then splits an id that
 * contains "|" into an id and a house.
 */
package ru.weltelor.android.realty.app.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.ExtendedRecord;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class AddressOption implements Parcelable, JsonSerializable {
    /**
     * Rebuilds an instance through the Parcel constructor, so the read order there decides what
     * each field gets.
     */
    public static final Parcelable.Creator<AddressOption> CREATOR = new Parcelable.Creator() {

        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel in) {
            return new AddressOption(in);
        }

        @Override // android.os.Parcelable.Creator
        public final Object[] newArray(int size) {
            return new AddressOption[size];
        }
    };
    public String house;
    public String id;
    public String name;
    public String normal;
    public ArrayList<String> parents;

    /**
     * Every field is copied from the record, so the earlier "" values stay only if the matching
     * getter itself returns "".
     */
    public AddressOption(ExtendedRecord record) {
        this.id = "";
        this.name = "";
        this.normal = "";
        this.house = "";
        this.id = record.getName();
        this.name = record.getDescription();
        this.parents = record.getItems();
        this.normal = record.getAddress();
        this.house = record.getNote();
    }

    public AddressOption(Parcel in) {
        this.id = "";
        this.name = "";
        this.normal = "";
        this.house = "";
        this.id = in.readString();
        this.name = in.readString();
        // readStringList fills an existing list, so the list is created first; the reads follow
        // writeToParcel's order: id, name, parents, normal, house.
        this.parents = new ArrayList<>();
        in.readStringList(this.parents);
        this.normal = in.readString();
        this.house = in.readString();
    }

    /**
     * Only the id is set: name, normal and house stay "" and parents is empty, so joinParents
     * gives "" and toJson writes an empty "parent" array.
     */
    public AddressOption(String id) {
        this.id = "";
        this.name = "";
        this.normal = "";
        this.house = "";
        this.id = id;
        this.parents = new ArrayList<>();
    }

    public AddressOption(LocationRecord record) {
        this.id = "";
        this.name = "";
        this.normal = "";
        this.house = "";
        this.id = record.getKey();
        // TextUtils.isEmpty treats null and "" alike, so the tag is used whenever the label is
        // missing; normal and house stay "".
        this.name = TextUtils.isEmpty(record.getLabel()) ? record.getTag() : record.getLabel();
        this.parents = new ArrayList<>();
        // parents holds exactly one entry, the footer, even when that footer is empty.
        this.parents.add(record.getFooter());
    }

    /**
     * Joins the parents with ", " between them; for example ["Russia", "Region"] gives "Russia,
     * Region" and an empty list gives "". The separator is skipped while the builder is still
     * empty, so ["", "B"] gives "B".
     */
    public final String joinParents() {
        StringBuilder joined = new StringBuilder();
        Iterator<String> it = this.parents.iterator();
        while (it.hasNext()) {
            joined.append(joined.length() == 0 ? "" : ", ").append(it.next());
        }
        return joined.toString();
    }

    /**
     * Keys that are missing leave the current values unchanged; a present "parent" array replaces
     * the whole list.
     */
    public final void fromJson(JSONObject json) throws JSONException {
        if (json.has("id")) {
            this.id = json.getString("id");
        }
        if (json.has("name")) {
            this.name = json.getString("name");
        }
        if (json.has("parent")) {
            JSONArray jsonParents = json.getJSONArray("parent");
            ArrayList<String> parsed = new ArrayList<>();
            for (int i = 0; i < jsonParents.length(); i++) {
                parsed.add(jsonParents.getString(i));
            }
            this.parents = parsed;
        }
        if (json.has("normal")) {
            this.normal = json.getString("normal");
        }
        if (json.has("house")) {
            this.house = json.getString("house");
        }
        // A combined id carries the house after the separator.
        if (this.id.contains("|")) {
            // The house taken from the id replaces any "house" key read above. The house must be
            // read before the id is cut down, because both parts come from the combined id.
            this.house = ApiUtils.secondPart(this.id);
            this.id = ApiUtils.firstPart(this.id);
        }
    }

    @Override // ru.weltelor.android.utils.library.storage.JsonSerializable
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        json.put("parent", new JSONArray(this.parents));
        json.put("normal", this.normal);
        json.put("house", this.house);
        return json;
    }

    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeStringList(this.parents);
        dest.writeString(this.normal);
        dest.writeString(this.house);
    }
}
