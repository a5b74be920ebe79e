/*
 * Builds a ParamsItem from a status response body. The base constructor receives the body, a
 * QueryResponse parser runs through readFrom, and its query field is exposed as queryDetails.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.QueryResponse;
import ru.weltelor.android.realty.model.objects.ParamsItem;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQueryDetails extends StatusResponse
{

    public ParamsItem queryDetails;

    public ResponseQueryDetails(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        QueryResponse queryResponse = new QueryResponse();
        readFrom(queryResponse);
        // Taken after readFrom, so queryDetails is whatever the parser set, null included.
        queryDetails = queryResponse.query;
    }

}
