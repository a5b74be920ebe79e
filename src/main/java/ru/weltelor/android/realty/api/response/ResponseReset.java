/*
 * Parses the number under the key "reseted" into the private resetCount. The body goes to the base
 * class first, then a KeyedValueResponse is handed to readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseReset extends StatusResponse
{

    private long resetCount = 0;

    public ResponseReset(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse keyedValueResponse = new KeyedValueResponse("reseted");
        readFrom(keyedValueResponse);
        // If no value is present, resetCount stays 0. Text like "12" becomes 12, and non-numeric
        // text throws NumberFormatException out of the constructor.
        if(keyedValueResponse.value != null)
        {
            resetCount = Long.parseLong(keyedValueResponse.value.toString());
        }
    }

}
