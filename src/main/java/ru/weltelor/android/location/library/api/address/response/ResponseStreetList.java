/*
 * Reads a street list response into a StreetResult: StreetListParser is filled through readFrom,
 * then setters copy its count and names map into the result.
 */
package ru.weltelor.android.location.library.api.address.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.StreetResult;
import ru.weltelor.android.location.library.api.address.parser.StreetListParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseStreetList extends StatusResponse {
    /**
     * Результат списка улиц
     */
    private StreetResult result;



    public ResponseStreetList(ResponseBody response)
            throws IOException, JSONException {
        super(response);

        result = new StreetResult();
        StreetListParser parser = new StreetListParser();
        readFrom(parser);
        // The count can differ from the map size, because the parser prefers the server's "count"
        // key and uses names.size() only when that key is absent.
        result.setCount(parser.count);
        result.setStreets(parser.names);
    }
}
