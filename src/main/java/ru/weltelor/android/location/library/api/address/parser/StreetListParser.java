/*
 * Adds a count to code-name parsing: once super.parse has filled names, count takes the "count"
 * key or, if it is absent, names.size(), so 3 names give 3.
 */
package ru.weltelor.android.location.library.api.address.parser;

import org.json.JSONObject;

public final class StreetListParser extends CodeNameParser {
    public int count;



    @Override
    public final void parse(JSONObject response) {
        super.parse(response);
        if (response.has("count")) {
            count = response.optInt("count");
        } else {
            count = names.size();
        }
    }
}
