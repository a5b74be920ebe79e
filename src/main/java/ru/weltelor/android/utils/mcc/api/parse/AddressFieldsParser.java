/*
 * Turns an address-field configuration JSON object, from a server response or from cached JSON,
 * into an AddressRequest. The inherited status parsing runs first, and the fields are filled only
 * when errorCode is then 0.
 */
package ru.weltelor.android.utils.mcc.api.parse;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.mcc.api.AddressRequest;

public final class AddressFieldsParser extends StatusParser {

    /**
     * Created up front, so callers get an object even when errorCode is nonzero; its city, address
     * and house objects then stay null.
     */
    public AddressRequest addressFields = new AddressRequest();

    /**
     * Returns "" both when the key is absent and when it holds JSON null, so hints and titles are
     * never null.
     */
    private static String getStringOrEmpty(JSONObject json, String name) {
        return (json.has(name) && !json.isNull(name)) ? json.optString(name) : "";
    }

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if (errorCode == 0) {
            // A missing visibility reads as 0 through optInt, and any value outside 0..2, say 7,
            // is normalized to FORM_FACTOR_NONE, so the field counts as disabled.
            addressFields.address = new AddressRequest.AddressField(
                    AddressRequest.normalizeFormFactor(json.optInt("address")),
                    getStringOrEmpty(json, "address_hint"),
                    getStringOrEmpty(json, "address_title"));

            addressFields.city = new AddressRequest.AddressField(
                    AddressRequest.normalizeFormFactor(json.optInt("city")),
                    getStringOrEmpty(json, "city_hint"),
                    getStringOrEmpty(json, "city_title"));

            addressFields.house = new AddressRequest.AddressField(
                    AddressRequest.normalizeFormFactor(json.optInt("house")),
                    getStringOrEmpty(json, "house_hint"),
                    getStringOrEmpty(json, "house_title"));

            addressFields.withoutHouse = json.optBoolean("without_house");
            addressFields.typeIn = getStringOrEmpty(json, "type_in");
            addressFields.typeInCityImportant = getStringOrEmpty(json, "type_in_city_important");
            addressFields.typeInCityQuery = getStringOrEmpty(json, "type_in_city_query");
        }
    }
}
