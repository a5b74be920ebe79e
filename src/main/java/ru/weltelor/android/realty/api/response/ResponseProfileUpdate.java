/*
 * Parses the number under the key "FirmID" into the private firmId. The body goes to the base
 * class before a KeyedValueResponse is run through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseProfileUpdate extends StatusResponse
{
    private long firmId = 0;

    public ResponseProfileUpdate(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse updateResponse = new KeyedValueResponse("FirmID");
        readFrom(updateResponse);
        // With no value, firmId stays 0. A value like "512" becomes 512, while non-numeric text
        // throws NumberFormatException out of the constructor.
        if(updateResponse.value != null)
        {
            firmId = Long.parseLong(updateResponse.value.toString());
        }
    }

}
