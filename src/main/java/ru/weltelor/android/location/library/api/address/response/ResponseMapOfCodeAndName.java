/*
 * Reads a response into a code-to-name map: the base status constructor runs first, then
 * CodeNameParser is filled through readFrom, and its names map is kept in the private names field.
 */
package ru.weltelor.android.location.library.api.address.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.parser.CodeNameParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseMapOfCodeAndName extends StatusResponse {
    /**
     * Карта кодов и имён
     */
    private Map<String, String> names;



    public ResponseMapOfCodeAndName(ResponseBody response)
            throws IOException, JSONException {
        super(response);

        CodeNameParser parser = new CodeNameParser();
        readFrom(parser);
        names = parser.names;
    }
}
