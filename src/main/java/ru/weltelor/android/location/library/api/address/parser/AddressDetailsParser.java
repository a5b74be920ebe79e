/*
 * Turns a server JSON response into one LocationRecord: parse takes the first object of the "list"
 * array and copies its keys into the record's setters. ResponseAddressDetails creates this parser,
 * passes it to readFrom, then reads details.
 */
package ru.weltelor.android.location.library.api.address.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public final class AddressDetailsParser extends StatusParser {
    /**
     * Подробные сведения по адресу, либо точке
     */
    public LocationRecord details;



    @Override
    public final void parse(JSONObject response) {
        final JSONArray array = response.optJSONArray("list");
        // Only index 0 is read; any further items in the array are ignored.
        if (array != null && array.length() != 0) {
            final JSONObject details = array.optJSONObject(0);
            if (details != null) {
                // optString gives an empty string when "Code" is missing, so the record is still
                // created.
                this.details = new LocationRecord(details.optString("Code"));
                // optLong yields 0 for a missing or non-numeric value, so absent numeric keys
                // become 0 instead of failing the parse.
                this.details.setTimeStart(details.optLong("ObjectID"));
                this.details.setTimeEnd(details.optLong("Type"));
                // Only the exact value 1 sets the flag; 0, 2 or a missing key give false, and
                // "Important" below follows the same rule.
                this.details.setEnabled(details.optLong("IsVisible") == 1);
                this.details.setDurationMs(details.optLong("code"));
                this.details.setDelayMs(details.optLong("ContinentCode"));
                this.details.setIntervalMs(details.optLong("CountryCode"));
                this.details.setMaxAgeMs(details.optLong("RegionCode"));
                this.details.setMinDistance(details.optLong("DistrictCode"));
                this.details.setRadius(details.optLong("CityCode"));
                this.details.setExpiry(details.optLong("VillageCode"));
                this.details.setUpdateTime(details.optLong("StreetCode"));
                this.details.setLastSeen(details.optLong("ActualCode"));
                this.details.setActive(details.optLong("Important") == 1);
                this.details.setCount(details.optLong("weight"));
                this.details.setTitle(details.optString("Name"));
                this.details.setBody(details.optString("normalized"));
                this.details.setNote(details.optString("NormalizedStreet"));
                this.details.setLabel(details.optString("NormalizedDistrict"));
                this.details.setHint(details.optString("NormalizedRegion"));
                this.details.setCaption(details.optString("NormalizedCountry"));
                this.details.setFooter(details.optString("Parent"));
                this.details.setLink(details.optString("Progenitor"));
                this.details.setIcon(details.optString("Socr"));
                this.details.setTag(details.optString("FullName"));
            }
        }
    }
}
