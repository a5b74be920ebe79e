/*
 * Turns a response body into a TimedFlag. The status base class receives the body first, then a
 * CounterParser is run through readFrom and its result is copied into favorite.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.CounterParser;
import ru.weltelor.android.realty.model.objects.TimedFlag;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseAddFavorite extends StatusResponse
{

    public TimedFlag favorite;

    public ResponseAddFavorite(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        CounterParser counterParser = new CounterParser();
        readFrom(counterParser);
        // Read only after readFrom returns, so favorite holds whatever the parser left in result,
        // including null.
        favorite = counterParser.result;
    }

}
