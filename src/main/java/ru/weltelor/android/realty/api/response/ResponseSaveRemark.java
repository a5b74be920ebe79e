/*
 * Reads the flag under the key "saved" into a boolean. The status base class receives the body,
 * then a KeyedValueResponse is run through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseSaveRemark extends StatusResponse
{
    public boolean saved = false;

    public ResponseSaveRemark(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse savedResponse = new KeyedValueResponse("saved");
        readFrom(savedResponse);
        // A missing value keeps saved false. Boolean.parseBoolean gives true only for "true" in
        // any letter case, so "true" is true but "ok" is false.
        if(savedResponse.value != null)
        {
            saved = Boolean.parseBoolean(savedResponse.value.toString());
        }
    }

}
