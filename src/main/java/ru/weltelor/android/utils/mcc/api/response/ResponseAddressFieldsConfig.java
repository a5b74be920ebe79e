/*
 * Wraps the addressFieldRealtyConfig response body: status handling comes from StatusResponse, and
 * the field configuration comes from an AddressFieldsParser passed to readFrom.
 */
package ru.weltelor.android.utils.mcc.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.mcc.api.AddressRequest;
import ru.weltelor.android.utils.mcc.api.parse.AddressFieldsParser;

/**
 * Response object for "addressFieldRealtyConfig" API request.
 */
public class ResponseAddressFieldsConfig extends StatusResponse {

    /**
     * Left empty here; AddressConfigTask sets rubricId and formType after execute returns.
     */
    public String rubricId = "";
    public String formType = "";
    public AddressRequest addressFields;

    public ResponseAddressFieldsConfig(ResponseBody okResponse) throws IOException, JSONException {
        super(okResponse);

        AddressFieldsParser parser = new AddressFieldsParser();
        readFrom(parser);
        addressFields = parser.addressFields;

    }
}
