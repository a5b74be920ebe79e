/*
 * Reads each object of the reply's list into an AddressInfo, packing id, name and parent into its
 * street, city and postal code, and appends them to items in reply order.
 */
package ru.weltelor.android.location.library.api.area.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Разбор списка территориальных единиц
 */
public final class AreaParser extends StatusParser {

    /**
     * Территориальные единицы
     */
    public List<AddressInfo> items = new ArrayList<AddressInfo>();

    @Override
    public void parse(JSONObject json) {
        // A missing or non-array list yields no areas; entries that are not objects are skipped.
        JSONArray array = json.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The same slots AreaCache stores: id in street, name in city, parent in postal
                // code.
                AddressInfo area = new AddressInfo();
                area.setStreet(item.optString("id"));
                area.setCity(item.optString("name"));
                // The parent is read as a string, so a numeric parent id is stored as its text and
                // a missing one as an empty string.
                area.setPostalCode(item.optString("parent"));
                items.add(area);
            }
        }
    }
}
