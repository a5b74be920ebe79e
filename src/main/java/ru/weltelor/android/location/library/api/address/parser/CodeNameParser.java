/*
 * Builds an id-to-name map from the reply's list, skipping entries that are not objects.
 */
package ru.weltelor.android.location.library.api.address.parser;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Reads the "list" array into a map of code to name, in the order of the reply.
 */
public class CodeNameParser extends StatusParser {
    /**
     * Коды и имена
     */
    public LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();



    @Override
    public void parse(JSONObject response) {
        final JSONArray array = response.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // A repeated id replaces the earlier name but keeps the earlier position,
                    // since LinkedHashMap keeps first-insertion order; a missing id or name
                    // becomes an empty string.
                    names.put(item.optString("id"), item.optString("name"));
                }
            }
        }
    }
}
