/*
 * Loads a DictionaryStore from a status response body. The body goes to the base constructor, a
 * DictionaryParser is run through readFrom, and the parser's data is then exposed as config.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.DictionaryParser;
import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseConfig extends StatusResponse
{
    public DictionaryStore config;

    public ResponseConfig(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        DictionaryParser dictionaryParser = new DictionaryParser();
        readFrom(dictionaryParser);
        // Copied only after readFrom, so config is whatever data holds then, possibly null.
        config = dictionaryParser.data;
    }

}
