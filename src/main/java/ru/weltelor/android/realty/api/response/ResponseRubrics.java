/*
 * Builds a SearchParamsSet from a status response body. The base constructor takes the body, then
 * a RubricsResponse parser runs through readFrom and its rubrics field is exposed.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.RubricsResponse;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseRubrics extends StatusResponse
{
    public SearchParamsSet rubrics;

    public ResponseRubrics(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        RubricsResponse rubricsResponse = new RubricsResponse();
        readFrom(rubricsResponse);
        // Read only after readFrom, so rubrics reflects the parsed body and may be null.
        rubrics = rubricsResponse.rubrics;
    }

}
