/*
 * Wraps a response body as a status response and pulls one LocationRecord out of it with
 * AddressDetailsParser; AddressApi.fetchAddressDetails returns the details field.
 */
package ru.weltelor.android.location.library.api.address.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.parser.AddressDetailsParser;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseAddressDetails extends StatusResponse {
    /**
     * Подробные сведения по адресу, либо точке
     */
    public LocationRecord details;



    public ResponseAddressDetails(ResponseBody response)
            throws IOException, JSONException {
        super(response);

        AddressDetailsParser parser = new AddressDetailsParser();
        readFrom(parser);
        // Copied after readFrom; it is null when the parser found no object at the start of
        // "list".
        details = parser.details;
    }
}
