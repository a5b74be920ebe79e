/*
 * Stores the number found under the key "hided" in the field hidden. The body is passed to the
 * base class, then a KeyedValueResponse parser runs through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseHide extends StatusResponse
{
    public long hidden = 0;

    public ResponseHide(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse deletedResponse = new KeyedValueResponse("hided");
        readFrom(deletedResponse);
        // Without a value, hidden remains 0. With one, its text is parsed as a long, so "3" gives
        // 3, and non-numeric text throws NumberFormatException.
        if(deletedResponse.value != null)
        {
            hidden = Long.parseLong(deletedResponse.value.toString());
        }
    }

}
