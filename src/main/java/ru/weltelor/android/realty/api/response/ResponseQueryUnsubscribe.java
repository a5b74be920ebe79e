/*
 * Extracts the flag under the key "unsubscribed" into the private boolean unsubscribed. The base
 * class takes the body before a KeyedValueResponse runs through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQueryUnsubscribe extends StatusResponse
{
    private boolean unsubscribed = false;

    public ResponseQueryUnsubscribe(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse subscribeResponse = new KeyedValueResponse("unsubscribed");
        readFrom(subscribeResponse);
        // A null value leaves unsubscribed false. Only text matching "true" ignoring case yields
        // true, so "TRUE" gives true while "0" or "false" give false.
        if(subscribeResponse.value != null)
        {
            unsubscribed = Boolean.parseBoolean(subscribeResponse.value.toString());
        }
    }

}
