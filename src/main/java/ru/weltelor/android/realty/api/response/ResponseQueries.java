/*
 * Turns a status response body into a list of SavedQuery items. After the base constructor, a
 * QueriesResponse runs through readFrom and its queries list is exposed as-is.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.QueriesResponse;
import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseQueries extends StatusResponse
{
    public List<SavedQuery> queries;

    public ResponseQueries(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        QueriesResponse queriesResponse = new QueriesResponse();
        readFrom(queriesResponse);
        // This is the parser's own list reference, taken only after readFrom has finished, and it
        // may be null.
        queries = queriesResponse.queries;
    }
}
