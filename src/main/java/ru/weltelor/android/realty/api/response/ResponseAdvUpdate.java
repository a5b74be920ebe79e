/*
 * Extracts the number under the key "AdvID" into updatedAdvId. The base class takes the body, then
 * a KeyedValueResponse parser runs through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseAdvUpdate extends StatusResponse
{
    public long updatedAdvId = 0;

    public ResponseAdvUpdate(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse updateResponse = new KeyedValueResponse("AdvID");
        readFrom(updateResponse);
        // With no value, updatedAdvId stays 0. Text such as "1057" becomes 1057, while non-numeric
        // text makes Long.parseLong throw NumberFormatException.
        if(updateResponse.value != null)
        {
            updatedAdvId = Long.parseLong(updateResponse.value.toString());
        }
    }
}
