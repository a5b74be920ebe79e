/*
 * Pulls the value under the key "URI" out of a status response body as a string. The body goes to
 * the base class before a KeyedValueResponse is handed to readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseCaptchaURI extends StatusResponse
{

    public String captchaUri;

    public ResponseCaptchaURI(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse keyedValueResponse = new KeyedValueResponse("URI");
        readFrom(keyedValueResponse);
        // When the key yields no value, captchaUri stays null, so callers must check for null. Any
        // non-null value is stored via toString, whatever its JSON type.
        if(keyedValueResponse.value != null)
        {
            captchaUri = keyedValueResponse.value.toString();
        }
    }
}
