/*
 * Wraps a response body that needs no payload. It runs only a StatusParser through readFrom after
 * the base constructor, so callers use just what StatusResponse exposes.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Ответ, разбираемый только базовым парсером.
 */
public class ResponseBase extends StatusResponse
{

    public ResponseBase(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        StatusParser baseResponse = new StatusParser();
        // The parser is a local, so nothing from it is kept on this object once the constructor
        // ends.
        readFrom(baseResponse);
    }

}
