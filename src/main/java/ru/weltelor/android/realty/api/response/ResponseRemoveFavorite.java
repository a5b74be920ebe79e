/*
 * Turns a status response body into a SelectionState. After the base constructor, a
 * RemovedAdvsResponse parser is run through readFrom and its removedAdvs field becomes
 * removedFavorite.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.RemovedAdvsResponse;
import ru.weltelor.android.realty.model.objects.SelectionState;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseRemoveFavorite extends StatusResponse
{
    public SelectionState removedFavorite;

    public ResponseRemoveFavorite(ResponseBody response)
        throws IOException, JSONException
    {
        super(response);
        RemovedAdvsResponse removedResponse = new RemovedAdvsResponse();
        readFrom(removedResponse);
        // Copied after readFrom returns, so removedFavorite is whatever removedAdvs holds at that
        // moment, possibly null.
        removedFavorite = removedResponse.removedAdvs;
    }

}
