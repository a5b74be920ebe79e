/*
 * Produces a StatsSummary from a status response body. The base class takes the body, then a
 * LimitRubricsResponse parser runs through readFrom and its limits field becomes stats.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.LimitRubricsResponse;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseStats extends StatusResponse
{
    public StatsSummary stats;

    public ResponseStats(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        LimitRubricsResponse limitResponse = new LimitRubricsResponse();
        readFrom(limitResponse);
        // Taken only after readFrom finishes, so stats holds whatever limits holds then, possibly
        // null.
        stats = limitResponse.limits;
    }
}
