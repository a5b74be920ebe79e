/*
 * Reads the number under the key "count" into newCount. The status base class receives the body
 * first, then readFrom drives a KeyedValueResponse.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseCountNew extends StatusResponse
{
    public long newCount = 0;

    public ResponseCountNew(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse keyedValueResponse = new KeyedValueResponse("count");
        readFrom(keyedValueResponse);
        // A null value keeps newCount at 0. A value like "7" yields 7, and text that is not a
        // valid long throws NumberFormatException out of the constructor.
        if(keyedValueResponse.value != null)
        {
            newCount = Long.parseLong(keyedValueResponse.value.toString());
        }
    }

}
