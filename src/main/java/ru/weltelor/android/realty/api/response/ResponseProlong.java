/*
 * Reads the number under the key "updated" into prolonged. The status base class takes the body,
 * then a KeyedValueResponse parser runs through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseProlong extends StatusResponse
{
    public long prolonged = 0;

    public ResponseProlong(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse prolongResponse = new KeyedValueResponse("updated");
        readFrom(prolongResponse);
        // A null value leaves prolonged at 0. Otherwise the text is parsed, so "5" gives 5, and
        // non-numeric text throws NumberFormatException.
        if(prolongResponse.value != null)
        {
            prolonged = Long.parseLong(prolongResponse.value.toString());
        }
    }

}
