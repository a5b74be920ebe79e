/*
 * Describes the addressFieldRealtyConfig call. The constructor sets the URL, request parameters
 * and log tag, and parseResponse turns the body into a ResponseAddressFieldsConfig.
 */
package ru.weltelor.android.utils.mcc.api.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.mcc.api.AddressApi;
import ru.weltelor.android.utils.mcc.api.response.ResponseAddressFieldsConfig;

public final class AddressFieldsRequest extends BaseRequest {

    public AddressFieldsRequest(String apiVersion, int formFactor, String deal, String rubric, String subRubric,
                                String formType, String logTag) {
        url = AddressApi.BASE_URL + "addressFieldRealtyConfig";
        addParam("v", apiVersion);
        // formFactor is sent as its decimal text. form_type is sent as passed in, not run through
        // AddressApi.normalizeMode.
        addParam("form_factor", String.valueOf(formFactor));
        addParam("deal", deal);
        addParam("rubric", rubric);
        addParam("subrubric", subRubric);
        addParam("form_type", formType);

        tag = logTag;
    }

    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        return new ResponseAddressFieldsConfig(response);
    }
}
