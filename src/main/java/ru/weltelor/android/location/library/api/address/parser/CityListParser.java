/*
 * Turns each object of the reply's list into a NetworkInfo2 and appends it to cities in reply
 * order; a missing or non-array list leaves cities as it was.
 */
package ru.weltelor.android.location.library.api.address.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Reads the "list" array of the city list: id, name, type and the parent names of each city.
 */
public final class CityListParser extends StatusParser {
    /**
     * Список городов
     */
    public List<NetworkInfo2> cities = new ArrayList<NetworkInfo2>();



    @Override
    public final void parse(JSONObject response) {
        // optJSONArray gives null when the key is absent or holds no array, so a reply without a
        // list parses to no cities instead of failing.
        final JSONArray array = response.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                // Entries that are not objects, such as null or plain values, are skipped, so
                // cities can be shorter than the array.
                if (item == null) {
                    continue;
                }
                // Same slots the city model reads back: phone is the id, address the name and
                // the tags the parents.
                final NetworkInfo2 city = new NetworkInfo2();
                city.setPhone(item.optString("id"));
                city.setAddress(item.optString("name"));
                // The type is stored in the alias slot as a string; a missing key gives an empty
                // string.
                city.setAlias(item.optString("type"));
                final JSONArray parents = item.optJSONArray("parent");
                if (parents != null) {
                    for (int j = 0; j < parents.length(); j++) {
                        city.getTags().add(parents.optString(j));
                    }
                }
                // Each parse call appends and nothing here clears cities, so parsing a second
                // reply with the same parser adds to the earlier result.
                cities.add(city);
            }
        }
    }
}
