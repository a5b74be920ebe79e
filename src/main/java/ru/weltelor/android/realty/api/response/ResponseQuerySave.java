/*
 * Parses a QueryHeader from a status response body. After the base constructor, a
 * QueryCountResponse is run through readFrom and its queryInfo field is copied into savedQuery.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.QueryCountResponse;
import ru.weltelor.android.realty.model.objects.QueryHeader;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQuerySave extends StatusResponse
{

    public QueryHeader savedQuery;

    public ResponseQuerySave(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        QueryCountResponse queryResponse = new QueryCountResponse();
        readFrom(queryResponse);
        // Read only after readFrom returns; a parse failure throws from the constructor instead of
        // reaching here.
        savedQuery = queryResponse.queryInfo;
    }
}
