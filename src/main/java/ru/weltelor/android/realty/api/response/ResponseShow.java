/*
 * Stores the number found under the key "showed" in shown. The body goes to the base class, then a
 * KeyedValueResponse parser runs through readFrom.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.KeyedValueResponse;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseShow extends StatusResponse
{
    public long shown = 0;

    public ResponseShow(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        KeyedValueResponse deletedResponse = new KeyedValueResponse("showed");
        readFrom(deletedResponse);
        // With no value, shown stays 0. A value such as "4" yields 4, and text that is not a valid
        // long throws NumberFormatException.
        if(deletedResponse.value != null)
        {
            shown = Long.parseLong(deletedResponse.value.toString());
        }
    }

}
