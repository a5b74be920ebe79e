/*
 * Reads the flag under the key "deleted" into a boolean. The body goes to the base class, then a
 * KeyedValueResponse is run through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQueryDelete extends StatusResponse
{
    public boolean deleted = false;

    public ResponseQueryDelete(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse deletedResponse = new KeyedValueResponse("deleted");
        readFrom(deletedResponse);
        // A missing value keeps deleted false. Boolean.parseBoolean yields true only for text
        // equal to "true" ignoring case, so "TRUE" gives true but "1" gives false.
        if(deletedResponse.value != null)
        {
            deleted = Boolean.parseBoolean(deletedResponse.value.toString());
        }
    }

}
