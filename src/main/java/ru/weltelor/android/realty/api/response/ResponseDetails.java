/*
 * Produces an AdvFull from a status response body. After the base constructor, an AdvParser is run
 * through readFrom and its adv field becomes details.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.AdvParser;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseDetails extends StatusResponse
{
    public AdvFull details;

    public ResponseDetails(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);

        AdvParser advParser = new AdvParser();
        readFrom(advParser);
        // Taken after readFrom returns; any IOException or JSONException before this point aborts
        // construction entirely.
        details = advParser.adv;
    }
}
