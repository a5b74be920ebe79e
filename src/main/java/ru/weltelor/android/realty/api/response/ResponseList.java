/*
 * Turns a status response body into an AdvList. After the base constructor, an AdvSearchResponse
 * is passed to readFrom, and its search result is held privately and exposed through getAdvList.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.AdvSearchResponse;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseList extends StatusResponse
{
    /**
     * Parsed list, readable through getAdvList().
     */
    private AdvList advList;

    public ResponseList(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        AdvSearchResponse searchResponse = new AdvSearchResponse();
        readFrom(searchResponse);
        // Fetched via getSearchResult only after readFrom, so it reflects the parsed body.
        advList = searchResponse.getSearchResult();
    }

    /**
     * Returns the same instance each call, so changes a caller makes to it are seen by later
     * callers.
     */
    public AdvList getAdvList()
    {
        return advList;
    }

}
