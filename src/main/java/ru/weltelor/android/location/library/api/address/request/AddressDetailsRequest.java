/*
 * Builds the address details request: a fixed URL with query parameters type=details and code,
 * tagged by the caller. parseResponse wraps the returned body in ResponseAddressDetails, whose
 * details field AddressApi.fetchAddressDetails returns.
 */
package ru.weltelor.android.location.library.api.address.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.response.ResponseAddressDetails;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

public final class AddressDetailsRequest extends BaseRequest {
    public AddressDetailsRequest(String code, String tag) {
        url = "https://geo.example/service/api/location/address";
        addParam("type", "details");
        addParam("code", code);
        this.tag = tag;
    }



    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        return new ResponseAddressDetails(response);
    }
}
