package ru.weltelor.android.location.library.api.address.request;

import android.text.TextUtils;

import com.b.a.z;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.response.ResponseCityList;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

public final class CityListRequest extends BaseRequest {
    public CityListRequest(String country, String query, String tag) {
        url = "https://geo.example/service/api/location/address";
        addParameter("type", "city_list");
        addParameter("code", country);
        this.tag = tag;
        // With a non-empty query the request uses method 1 and repeats type and code as POST
        // parameters; without one, only the URL parameters are sent.
        if (!TextUtils.isEmpty(query)) {
            requestMethod = 1;
            addPostParameter("query", query);
            addPostParameter("type", "city_list");
            addPostParameter("code", country);
        }
    }



    @Override
    protected final ResponseSettings createResponse(z response) throws IOException, JSONException {
        return new ResponseCityList(response);
    }
}
