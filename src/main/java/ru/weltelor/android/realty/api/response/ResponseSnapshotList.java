/*
 * Turns a status response body into an ExtendedQuery. After the base constructor, a
 * ShortSearchResponse is run through readFrom and its shortSearch field is copied into
 * snapshotList.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.ShortSearchResponse;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseSnapshotList extends StatusResponse
{

    public ExtendedQuery snapshotList;

    public ResponseSnapshotList(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        ShortSearchResponse shortResponse = new ShortSearchResponse();
        readFrom(shortResponse);
        // Copied after readFrom returns; an IOException or JSONException earlier aborts
        // construction, so no partly read object reaches the caller.
        snapshotList = shortResponse.shortSearch;
    }

}
