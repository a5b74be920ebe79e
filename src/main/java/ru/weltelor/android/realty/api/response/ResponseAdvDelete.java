/*
 * Reads the value stored under the key "deleted" into deletedAdvId. The body goes to the status
 * base class, then a KeyedValueResponse is run through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseAdvDelete extends StatusResponse
{
    public long deletedAdvId = 0;

    public ResponseAdvDelete(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse deletedResponse = new KeyedValueResponse("deleted");
        readFrom(deletedResponse);
        // A missing value leaves deletedAdvId at 0. Otherwise the value's text is parsed, so "42"
        // gives 42, and non-numeric text throws NumberFormatException from the constructor.
        if(deletedResponse.value != null)
        {
            deletedAdvId = Long.parseLong(deletedResponse.value.toString());
        }
    }
}
