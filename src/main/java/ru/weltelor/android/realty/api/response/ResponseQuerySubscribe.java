/*
 * Reads the flag under the key "subscribed" into the private boolean subscribed. The body goes to
 * the base class, then readFrom drives a KeyedValueResponse.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQuerySubscribe extends StatusResponse
{

    private boolean subscribed = false;

    public ResponseQuerySubscribe(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse subscribeResponse = new KeyedValueResponse("subscribed");
        readFrom(subscribeResponse);
        // Without a value, subscribed stays false. The value's text becomes true only when it
        // equals "true" ignoring case, so "True" gives true and "yes" gives false.
        if(subscribeResponse.value != null)
        {
            subscribed = Boolean.parseBoolean(subscribeResponse.value.toString());
        }
    }

}
