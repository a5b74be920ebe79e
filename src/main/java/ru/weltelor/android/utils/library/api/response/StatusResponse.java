/*
 * JSON response that also keeps the error code, type and message extracted by a status parser.
 */
package ru.weltelor.android.utils.library.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class StatusResponse extends JsonResponse {
    public long errorCode;
    public String errorType;
    public String errorMessage;


    @SuppressWarnings("unused")
    @Deprecated
    public StatusResponse(final InputStream stream) {
        super(stream);
    }


    public StatusResponse(final ResponseBody source) {
        super(source);
    }


    @SuppressWarnings("deprecation")
    protected final void readFrom(final StatusParser data) throws IOException, JSONException {
        super.readFrom(data);
        errorCode = data.errorCode;
        errorType = data.errorType;
        errorMessage = data.errorMessage;
    }
}
