/*
 * Parses a response body as one JSON object and passes it to a parser.
 */
package ru.weltelor.android.utils.library.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.JsonParser;

public class JsonResponse extends BaseResponse {
    public JSONObject json = null;


    @SuppressWarnings("unused")
    @Deprecated
    public JsonResponse(final InputStream stream) {
        super(stream);
    }


    public JsonResponse(final ResponseBody source) {
        super(source);
    }


    /**
     * The body is closed in the finally block even when the text is not valid JSON; the parser
     * runs only after a successful parse.
     */
    protected final void readFrom(final JsonParser parser) throws IOException, JSONException {
        try {
            json = new JSONObject(getText());
        } finally {
            close();
        }
        parser.parse(json);
    }

}
