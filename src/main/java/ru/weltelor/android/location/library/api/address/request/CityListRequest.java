/*
 * Builds the city list request: type=city_list and the country code always go as query parameters.
 * A non-empty search mask also switches method to 1 and repeats both, adding the mask, as post
 * parameters. parseResponse yields ResponseCityList.
 */
package ru.weltelor.android.location.library.api.address.request;

import android.text.TextUtils;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.response.ResponseCityList;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

public final class CityListRequest extends BaseRequest {
    public CityListRequest(String country, String query, String tag) {
        url = "https://geo.example/service/api/location/address";
        addParam("type", "city_list");
        addParam("code", country);
        this.tag = tag;
        // TextUtils.isEmpty is true for both null and "", so either one keeps the plain request
        // and sends no query parameter.
        if (!TextUtils.isEmpty(query)) {
            method = 1;
            addPostParam("query", query);
            addPostParam("type", "city_list");
            addPostParam("code", country);
        }
    }



    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        return new ResponseCityList(response);
    }
}
